/*
 * Covers the saved score table, uploading a score over HTTP, and ScoreUploader talking to a local
 * server. startServer runs stubs/RankServer.java as a separate java process on a free port and
 * reads its output: the first line announces it, and later lines echo each recorded entry.
 * stopServer destroys the process after each test. answer instead serves one hand-written HTTP
 * reply from a ServerSocket after a delay, so a test can keep a request waiting. The game-side
 * tests reach the rank name form through gameOverWithFifty.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class ScoreTest extends GameHarness {
    Process server;
    BufferedReader serverOutput;

    /** Starts the ranking server's stand-in from stubs/ on a free loopback port. */
    int startServer() throws Exception {
        int port;
        // Binding port 0 makes the system choose a free port; the socket is closed at once so the
        // server process can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/RankServer.java", "" + port).redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, which it does only after it starts
        // listening.
        assertTrue(serverOutput.readLine().startsWith("RankServer on"));
        return port;
    }

    /** Answers one HTTP request on the listener with the body after a delay. */
    Future<Socket> answer(ServerSocket listener, String body, int delayMillis) {
        FutureTask<Socket> reply = new FutureTask<>(() -> {
            Socket socket = listener.accept();
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Reads header lines up to the blank one that ends them; the request body is not read.
            while (!request.readLine().isEmpty()) {
            }
            Thread.sleep(delayMillis);
            // Content-Length uses the string's length, which matches the byte count only for
            // single-byte text such as OK.
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            return socket;
        });
        new Thread(reply).start();
        return reply;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Level 1 for an apple's 50, then three lives lost on level 2's nail. */
    void gameOverWithFifty() throws Exception {
        newGame(1);
        assertTrue(playLevel());
        until(canvas.STATE_PLAYING);
        // Level 2 is left to play itself out until the nail has taken all three lives, so the
        // score stays at level 1's 50.
        until(canvas.STATE_GAME_OVER);
        assertEquals(50, canvas.score);
    }

    void submitName(String name) throws Exception {
        Form form = canvas.inputForm;
        shown(form);
        ((TextField) form.get(0)).setString(name);
        canvas.commandAction(canvas.okCommand, form);
    }

    @Test
    public void highScoreNameGoesInOrderIntoTheSavedTable() throws Exception {
        // Seeds the saved table with 100 and 20 and loads it into the canvas, so 50 must land
        // between them.
        ScoreStore seeded = new ScoreStore();
        seeded.scores[0] = 100;
        seeded.names[0] = "TOP";
        seeded.scores[1] = 20;
        seeded.names[1] = "LOW";
        seeded.save();
        canvas.loadScores();

        gameOverWithFifty();
        frames(1);
        assertEquals(canvas.STATE_RANK_NAME, canvas.screenState);
        frames(1);
        assertEquals("Input in the rank", canvas.inputForm.getTitle());
        // A two-letter name leaves the form up, while three letters are accepted and lead on to
        // the upload question.
        submitName("AB");
        assertEquals(canvas.STATE_RANK_NAME, canvas.screenState);
        submitName("ABC");
        assertEquals(canvas.STATE_UPLOAD_ASK, canvas.screenState);

        ScoreStore saved = new ScoreStore();
        saved.load();
        // BBMF with 0 fills the fourth place, and it does not come from the seed; the tenth score
        // stays 0.
        assertArrayEquals(new String[]{"TOP", "ABC", "LOW", "BBMF"}, java.util.Arrays.copyOf(saved.names, 4));
        assertArrayEquals(new int[]{100, 50, 20, 0}, java.util.Arrays.copyOf(saved.scores, 4));
        assertEquals(0, saved.scores[9]);
    }

    /** Game over with 50, the name for the table, then the upload question. */
    void toUploadQuestion() throws Exception {
        gameOverWithFifty();
        frames(2);
        submitName("ABC");
        assertEquals(canvas.STATE_UPLOAD_ASK, canvas.screenState);
        shown(canvas);
    }

    @Test
    public void uploadSendsTheScoreAndShowsTheReply() throws Exception {
        int port = startServer();
        canvas.scoreUploadUrl = "http://127.0.0.1:" + port + "/gamescore/addscore.asp?";
        toUploadQuestion();
        // Key 2 declines and returns to the main menu; key 1 asks for a name again under another
        // title.
        press(canvas.KEY_DIGIT_2);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);

        toUploadQuestion();
        press(canvas.KEY_DIGIT_1);
        assertEquals(canvas.STATE_NAME_INPUT, canvas.screenState);
        assertEquals("Input and upload", canvas.inputForm.getTitle());
        submitName("A B");
        assertEquals(canvas.STATE_UPLOADING, canvas.screenState);
        shown(canvas);
        until(canvas.STATE_UPLOAD_RESULT);
        assertEquals("OK", canvas.uploadResponse);
        // The server decodes the name back to A B, and its echo lists the game name, player name,
        // score and kind it recorded.
        assertEquals("addscore angeldefending,A B,50,0", serverOutput.readLine());
        frames(1);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);

        // With the server stopped, UPLOAD_RESULT turns into UPLOAD_FAILED after one frame; the
        // failure notice lasts fifteen more frames and gives way to the main menu on the next.
        server.destroy();
        server.waitFor();
        toUploadQuestion();
        press(canvas.KEY_DIGIT_1);
        submitName("XYZ");
        shown(canvas);
        until(canvas.STATE_UPLOAD_RESULT);
        frames(1);
        assertEquals(canvas.STATE_UPLOAD_FAILED, canvas.screenState);
        frames(15);
        assertEquals(canvas.STATE_UPLOAD_FAILED, canvas.screenState);
        frames(1);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);

        // A slow server holds up no frame: the upload waits on its own.
        try (ServerSocket slow = new ServerSocket(0)) {
            canvas.scoreUploadUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/gamescore/addscore.asp?";
            toUploadQuestion();
            press(canvas.KEY_DIGIT_1);
            submitName("ABC");
            shown(canvas);
            Future<Socket> reply = answer(slow, "OK", 2000);
            long start = System.currentTimeMillis();
            frames(3);
            // Three frames finishing in under 1.5 s while the reply is held back for 2 s show the
            // request does not wait inside a frame.
            assertTrue(System.currentTimeMillis() - start < 1500);
            assertEquals(canvas.STATE_UPLOADING, canvas.screenState);
            // Waiting on the future ensures the reply is written before the socket is closed.
            reply.get().close();
            until(canvas.STATE_UPLOAD_RESULT);
            assertEquals("OK", canvas.uploadResponse);
        }
    }

    @Test
    public void rankShowsTheTopFiveKeptAcrossRestarts() throws Exception {
        ScoreStore seeded = new ScoreStore();
        // Six scores from 60 down to 10 are saved; only the top five, N0 to N4, should appear on
        // the rank form.
        for (int i = 0; i < 6; i++) {
            seeded.names[i] = "N" + i;
            seeded.scores[i] = 60 - 10 * i;
        }
        seeded.save();
        // Clearing the static HighScores arrays and restarting the midlet makes the rank form come
        // from the saved store.
        for (int i = 0; i < 10; i++) {
            HighScores.names[i] = null;
            HighScores.scores[i] = 0;
        }
        midlet.startApp();
        canvas = midlet.gameCanvas;
        canvas.gameThread = null;
        toMainMenu();
        select(canvas.mainMenu, 4);
        Form rank = (Form) next(canvas.mainMenu);
        assertSame(canvas.rankForm, rank);
        assertEquals(5, rank.size());
        assertEquals("N0   60score\n", ((StringItem) rank.get(0)).getText());
        assertEquals("N4   20score\n", ((StringItem) rank.get(4)).getText());
        canvas.commandAction(canvas.rankBackCommand, rank);
        assertSame(canvas.mainMenu, next(rank));
    }

    @Test
    public void scoreUploaderReturnsRankAndTotal() throws Exception {
        int port = startServer();
        // ScoreUploader takes the server address from this property. Each reply is the rank, then
        // the total number of phones: 300 is first of 1, 100 second of 2, 400 first of 3. Once the
        // server is gone the rank is -1.
        System.setProperty("ScoreUploader.server", "127.0.0.1:" + port);
        ScoreUploader uploader = new ScoreUploader();
        assertArrayEquals(new int[]{1, 1}, uploader.submitScore(300, "5550001"));
        assertArrayEquals(new int[]{2, 2}, uploader.submitScore(100, "5550002"));
        assertArrayEquals(new int[]{1, 3}, uploader.submitScore(400, "5550003"));
        server.destroy();
        server.waitFor();
        assertEquals(-1, uploader.submitScore(100, "5550002")[0]);
    }
}
