import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

public class RouteTest {

    @Test
    public void keepsOnlyTheLinesOfThisTanAndTheFirstMatchWins() throws Exception {
        File table = Program.table("# comment\n\n127.0.0.2 127.0.0.5 127.0.0.3\n"
                + "127.0.0.2 127.0.0.5 127.0.0.4\n127.0.0.7 127.0.0.6 127.0.0.3\n");
        new Route(InetAddress.getByName("127.0.0.2"), table.getPath());
        assertEquals(InetAddress.getByName("127.0.0.3"), Route.routeToNode("127.0.0.5"));
        assertNull(Route.routeToNode("127.0.0.6"));
    }
}
