/*
 * Relays each chunk of bytes a client sends to every connected client, including the sender, and
 * prints it on the server console. Each thread adds itself to a shared static list when it is
 * built and removes itself when its reads end or fail.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServerThread extends Thread {

	//スレッドもクラスなので、インスタンス化できる

	private static List<ChatServerThread> threads = new CopyOnWriteArrayList<>();
	//クライアントとのソケット変数を保存
	private Socket socket;

		public ChatServerThread(Socket socket) {
			this.socket = socket;
			threads.add(this);
		}

		@Override
		public void run() {
			InputStream in = null;
			byte[] b = new byte[10240];

			try {
				in = socket.getInputStream();
				try {
					//コネクションを切断するか、エラーが発生するまで無限ループ
					while(true) {
						// Each chunk of up to 10240 bytes is sent on as one message, no matter
						// where lines or messages break.
						int length = in.read(b);//ストリームの終端ならlength=-1
						if(length<=0) {
							throw new IOException();
						}
						//クライアント全員にメッセージを送る
						sendMessageAll(new String(b,0,length,"UTF8"));
					}
				}
				catch(IOException e) {
					//a)接続を切った場合
					//b)シャットダウンした場合
					//c)ケーブルが抜かれるなどで、チャットに不具合があった時
					socket.close();
					//ソケットがクローズした場合
					threads.remove(this);
				}
			}

			catch(IOException e) {
				System.err.println(e);
			}

		}

		//クライアント全員にメッセージを送信
		public void sendMessageAll(String message) {
			// The copy-on-write list is looped over as a snapshot, so threads that join or leave
			// during a send do not upset the loop.
			for(ChatServerThread t : threads) {

				// Skips threads that are listed but not yet started, or already finished.
				if(t.isAlive()) {
					t.sendMessage(this,message);
				}
			}
			//サーバのコンソールにも出力
			System.out.println(message);
		}

		//このスレッドのクライアントにメッセージを送信する
		public void sendMessage(ChatServerThread sender,String message) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(message.getBytes("UTF8"));
				out.flush();
			}

			catch(IOException e) {
			}
		}
}
