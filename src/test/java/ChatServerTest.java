/*
 * Tests a chat server over real sockets on a free local port. A helper starts the server on a
 * daemon thread, and clients retry connecting until it listens. Messages go out as UTF-8 bytes and
 * are read back by exact byte count. The tests check relay to the sender and other clients,
 * survival after a disconnect, many concurrent clients, and that the server returns when its port
 * is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.Test;

//各テストはタイムアウト付きなので、ブロックしても止まらない
public class ChatServerTest {

	//待ち受けが始まるまで接続を繰り返す
	private static Socket connect(int port) throws InterruptedException {
		while(true) {
			try {
				// Before the server listens, the connection is refused with an IOException, so
				// this retries every 50 ms; only the test timeout bounds the loop.
				return new Socket("localhost",port);
			}
			catch(IOException e) {
				Thread.sleep(50);
			}
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		while(!condition.getAsBoolean()) {
			Thread.sleep(10);
		}
	}

	private static void send(Socket s,String message) throws IOException {
		s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
	}

	//メッセージのバイト数だけ受信して比べる
	private static void expect(Socket s,String message) throws IOException {
		// Sized by UTF-8 byte count, not char count: "こんにちは" is 5 chars but 15 bytes.
		byte[] b = new byte[message.getBytes(StandardCharsets.UTF_8).length];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals(message,new String(b,StandardCharsets.UTF_8));
	}

	//空きポートでサーバを起動する
	private static int startServer() throws IOException {
		int port;
		// The probe socket is closed so the server can bind the port it found.
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> new ChatServer().start(port));
		// As a daemon, the never-returning server thread does not keep the JVM alive.
		server.setDaemon(true);
		server.start();
		return port;
	}

	@Test(timeout=20000)
	public void relaysToAllAndSurvivesDisconnect() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console,true,StandardCharsets.UTF_8));
		int port = startServer();
		try(Socket a = connect(port)) {
			//aへの配信がコンソール出力まで終わってからbを接続する
			send(a,"a");
			expect(a,"a");
			waitFor(() -> console.toString(StandardCharsets.UTF_8).contains("a"));
			Socket b = connect(port);
			//bの発言は送信者を含む全員に届く
			send(b,"こんにちは");
			expect(b,"こんにちは");
			expect(a,"こんにちは");
			//aが切断し、サーバがaのスレッドを終えてもbは続けられる
			a.close();
			// One remaining ChatServerThread is b's, so a's thread has ended.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ChatServerThread).count()==1);
			send(b,"さようなら");
			expect(b,"さようなら");
			b.close();
		}
	}

	//多数のクライアントが同時に接続・発言・切断しても、発言は本人に届く
	@Test(timeout=20000)
	public void concurrentClientsGetOwnMessages() throws Exception {
		int port = startServer();
		List<Callable<Object>> clients = new ArrayList<>();
		for(int n=0;n<400;n++) {
			String message = "<"+n+">";
			clients.add(() -> {
				try(Socket s = connect(port)) {
					send(s,message);
					// A horizon of 0 scans without limit, skipping other clients' messages until
					// this one appears.
					assertNotNull(new Scanner(s.getInputStream(),"UTF-8").findWithinHorizon(message,0));
				}
				return null;
			});
		}
		for(Future<Object> f : Executors.newFixedThreadPool(20).invokeAll(clients)) {
			f.get();
		}
	}

	@Test(timeout=10000)
	public void returnsWhenPortInUse() throws IOException {
		try(ServerSocket s = new ServerSocket(0)) {
			// s still holds the port, so start must return rather than block for this test to
			// finish.
			new ChatServer().start(s.getLocalPort());
		}
	}
}
