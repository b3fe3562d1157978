import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;

//各テストはタイムアウト付きなので、ブロックしても止まらない
public class ChatServerTest {

	//待ち受けが始まるまで接続を繰り返す
	private static Socket connect(int port) throws InterruptedException {
		while(true) {
			try {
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
		byte[] b = new byte[message.getBytes(StandardCharsets.UTF_8).length];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals(message,new String(b,StandardCharsets.UTF_8));
	}

	@Test(timeout=20000)
	public void relaysToAllAndSurvivesDisconnect() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console,true,StandardCharsets.UTF_8));
		int port;
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> new ChatServer().start(port));
		server.setDaemon(true);
		server.start();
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
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ChatServerThread).count()==1);
			send(b,"さようなら");
			expect(b,"さようなら");
			b.close();
		}
	}

	@Test(timeout=10000)
	public void returnsWhenPortInUse() throws IOException {
		try(ServerSocket s = new ServerSocket(0)) {
			new ChatServer().start(s.getLocalPort());
		}
	}
}
