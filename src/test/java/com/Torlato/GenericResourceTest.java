/*
 * Exercises the generic endpoints in an in-process Jersey container against a local MySQL
 * database, then checks the games and players tables directly over JDBC. Each test starts with
 * both tables emptied by setUp, so queries such as column(...).get(0) see only the games that test
 * created. get() issues GET requests under generic/ and reads the body as text, while sql() and
 * column() each open and close their own connection per call.
 */
package com.Torlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.junit.Test;

/**
 * The endpoints of GenericResource, served by Jersey as web.xml sets it up, against the
 * database that db/start.sh starts.
 */
public class GenericResourceTest extends JerseyTest {

    @Override
    protected Application configure() {
        // Registers every resource class found by scanning the com.Torlato package.
        return new ResourceConfig().packages("com.Torlato");
    }

    @Override
    public void setUp() throws Exception {
        // The container must be started before the tables are emptied and the tests run.
        super.setUp();
        sql("DELETE FROM players");
        sql("DELETE FROM games");
    }

    private String get(String path) {
        // get(String.class) throws on a non-success status, which fails the calling test.
        return target("generic/" + path).request().get(String.class);
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:8889/minesweeper", "root", "<db-password>");
    }

    private static void sql(String update) throws SQLException {
        // Try-with-resources closes the statement and connection even when the update throws; the
        // SQLException still propagates and fails the test.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(update);
        }
    }

    /**
     * Returns the first column of every row as strings, in result-set order, or an empty list when
     * there are no rows.
     */
    private static List<String> column(String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    public void authenticationCountsMatchingPlayer() throws SQLException {
        sql("INSERT INTO players VALUES ('ana@x.pt', 'segredo')");
        // Authentication answers with a count: "1" for the matching email and password and "0" for
        // a wrong password.
        assertEquals("1", get("authentication/ana@x.pt/segredo"));
        assertEquals("0", get("authentication/ana@x.pt/errada"));
    }

    @Test
    public void secondPlayerJoinsTheOpenGame() {
        // A first player's connectGame answers "id,name", so opened[0] is the new game's id.
        String[] opened = get("connectGame/ana").split(",");
        assertEquals("ana", opened[1]);
        assertEquals("nulo", get("player2Available/" + opened[0]));
        // The second player joins the open game and is answered "id,no".
        assertEquals(opened[0] + ",no", get("connectGame/rui"));
        assertEquals("rui", get("player2Available/" + opened[0]));
        String open = get("connectGame/ana").split(",")[0];
        assertEquals((Integer.parseInt(open) + 1) + ",ana", get("connectGame/ana"));
    }

    @Test
    public void dealtBoardsHold51MinesAnywhereAndTheirCounts() throws SQLException {
        for (int i = 0; i < 5; i++) {
            get("connectGame/ana");
        }
        boolean edgeMine = false;
        for (String matrix : column("SELECT Matrix FROM games")) {
            // Boards are 16 by 16 squares stored row-major, square (x, y) at index x*16+y, with
            // '.' marking a mine.
            assertEquals(256, matrix.length());
            assertEquals(51, matrix.replaceAll("[^.]", "").length());
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    int mines = 0;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            int nx = x + dx, ny = y + dy;
                            // Skips the centre square and neighbours off the board, so corner
                            // (0,0) counts only three.
                            if ((dx != 0 || dy != 0) && nx >= 0 && nx < 16 && ny >= 0 && ny < 16
                                    && matrix.charAt(nx * 16 + ny) == '.') {
                                mines++;
                            }
                        }
                    }
                    char square = matrix.charAt(x * 16 + y);
                    // A non-mine square must hold its count as a digit, for example '0'+3 gives
                    // '3'.
                    assertTrue(square == '.' || square == (char) ('0' + mines));
                    // At least one of the five boards must put a mine in the first row or column.
                    edgeMine |= square == '.' && (x == 0 || y == 0);
                }
            }
        }
        assertTrue(edgeMine);
    }

    @Test
    public void requestsBeyondMaxConnectionsAllAnswerAndCloseTheirConnection() throws SQLException {
        String game = get("connectGame/ana").split(",")[0];
        // THREADS_CONNECTED counts open client connections, including the one column() itself uses
        // to read it.
        String connected = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS"
                + " WHERE VARIABLE_NAME = 'THREADS_CONNECTED'";
        int before = Integer.parseInt(column(connected).get(0));
        for (int i = 0; i < 200; i++) {
            assertEquals("nulo", get("player2Available/" + game));
        }
        // With 200 requests, fewer than 10 extra connections must remain, so each request must
        // close its own.
        assertTrue(Integer.parseInt(column(connected).get(0)) < before + 10);
    }

    @Test
    public void returnValueUncoversSquaresAndPassesTheTurn() throws SQLException {
        String game = get("connectGame/ana").split(",")[0];
        get("connectGame/rui");
        String matrix = column("SELECT Matrix FROM games").get(0);
        int number = 0;
        // number is the first non-mine square; mine and mine2 are the first two mines.
        while (matrix.charAt(number) == '.') {
            number++;
        }
        int mine = matrix.indexOf('.');
        int mine2 = matrix.indexOf('.', mine + 1);

        assertEquals("" + matrix.charAt(number), get("returnValue/ana/" + game + "/" + number));
        assertEquals("rui", column("SELECT Turn FROM games").get(0));
        // Rui's request on a mine answers "#" and leaves Turn with rui.
        assertEquals("#", get("returnValue/rui/" + game + "/" + mine));
        assertEquals("rui", column("SELECT Turn FROM games").get(0));
        assertEquals("*", get("returnValue/ana/" + game + "/" + mine2));
        assertEquals("ana", column("SELECT Turn FROM games").get(0));
    }

    @Test
    public void returnUpdatesGivesTurnAndUncoveredBoard() throws SQLException {
        String game = get("connectGame/ana").split(",")[0];
        get("connectGame/rui");
        int mine = column("SELECT Matrix FROM games").get(0).indexOf('.');
        get("returnValue/rui/" + game + "/" + mine);

        // 256 NUL characters replaced by '9' give the expected board before the uncovered mine is
        // marked '#'.
        StringBuilder uncovered = new StringBuilder(new String(new char[256]).replace('\0', '9'));
        uncovered.setCharAt(mine, '#');
        Map<String, String> expected = new HashMap<>();
        expected.put("Turn", "rui");
        expected.put("Uncover_Matrix", uncovered.toString());
        assertEquals(expected, target("generic/returnUpdates/" + game).request().get(Map.class));
        // A game id with no game answers a single Error entry.
        assertEquals(Collections.singletonMap("Error", "error"),
                target("generic/returnUpdates/0").request().get(Map.class));
    }
}
