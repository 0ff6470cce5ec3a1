/**
 * Declares a native method that loads a shared library given by name.
 */
public class LSO { 
  public native void loadSharedObject(String library);
  
  LSO() { }

}
