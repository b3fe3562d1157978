/*
 * Accepts TCP connections on a port without end and hands each accepted socket to its own relay
 * thread. A failed accept is skipped, and the loop keeps going.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ChatServer {

	//サーバの本体
	public void start(int port) {
		try {
			//待ち受けのための、ServerSocketクラスのインスタンス化
			//ServerSocketは、ソケットの出口にあたる
			ServerSocket server = new ServerSocket(port);//portは待ち受け番号、これにクライアント情報を送るイメージ
			System.err.println("チャットサーバ実行開始");

			while(true) {//クライアントからの接続に対して、スレッドを割り当てる
				try {
					//クライアントからの接続を待つ状態
					Socket client = server.accept();
					//コネクションごとにスレッド生成
					new ChatServerThread(client).start();
				}
				catch(IOException e) {
					//接続受付時に出される例外は無視
				}
			}
		}
		catch(IOException e) {
			// Reached only if the ServerSocket cannot be opened; start then returns.
			System.err.println(e);
		}
	}

	public static void main(String[] args) {
		new ChatServer().start(16000);
	}
}
