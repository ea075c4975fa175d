/*
 * Listens on a TCP port. For each connection it closes the socket at once and asks its
 * StickyManager to open the stickies. The port comes from the settings file.
 */
package jp.lorranix.sticky;

import java.net.ServerSocket;

/**
 * StickySwitchからの接続を待ち受けるスレッド
 */
public class SocketThread extends Thread
{
	/** 待ち受けポート */
	int PORT = 34566;

	/** 付箋を表示させる相手 */
	StickyManager sm;

	public SocketThread(StickyManager sm)
	{
		this.sm = sm;
		sm.socketThread = this;
		// Listening begins as soon as the object is built, so callers never call start()
		// themselves.
		start();
	}

	/**
	 *
	 * 接続されるたびに，非表示にされていない付箋を表示する．
	 */
	public void run()
	{
		try
		{
			EncodedProperties prop = new EncodedProperties();
			prop.load(StickyManager.iniFile);
			PORT = Integer.parseInt(prop.getProperty("PORT", "34566"));
		}
		catch(Exception e){}
		try
		{
			// If the port is already bound, the trace is printed and the thread ends without
			// listening.
			ServerSocket server = new ServerSocket(PORT);
			while(true)
			{
				// 接続そのものが合図．何も読まない．
				server.accept().close();
				sm.openSticky();
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
}
