/*
 * Runs one instance of a desktop sticky-note program that pulls tagged notes from Evernote and
 * shows each one as a dialog stacked down the right edge of the screen. Startup sets up the tray
 * icon and screen size, loads settings, connects, and then starts this thread, which syncs in a
 * loop. Each sync rebuilds evnoteList from the server while holding its lock, then runs
 * updateSticky on the event thread. updateSticky turns that list into stickyList, reusing dialogs
 * that have a matching note GUID. Tray menu actions act on stickyList.
 */
package jp.lorranix.sticky;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.Constants;
import com.evernote.edam.userstore.UserStore;

import java.awt.AWTException;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sticky 拡張クラス
 */
public class StickyManager extends Thread
{
	/** iniファイル */
	public static String iniFile = "Sticky.ini";

	/** 二重起動防止のロック(GCで外れないように保持する) */
	static FileLock lock;

	/** 登録タグ */
	String TAG = "!";

	/** ウィンドウサイズ(横幅の最大) */
	int WIDTH_MAX = 400;

	/** ウィンドウサイズ(縦幅の最大) */
	int HEIGHT_MAX = 500;

	/** Evernoteから読み込むことができるリストの数 */
	int LIST_MAX = 5;

	/** 繰り返し時間 ( ms ) */
	int SLEEP_TIME = 60000;

	/** Evernote関連の変数 */
	String userStoreUrl = "https://www.evernote.com/edam/user";

	/** Evernote関連の変数 */
	String noteStoreUrlBase = "https://www.evernote.com/edam/note/";

	/** Evernote関連の変数 */
	String consumerKey = "YOUR_CONSUMER_KEY";

	/** Evernote関連の変数 */
	String consumerSecret = "YOUR_CONSUMER_SECRET";

	/** ユーザー名 */
	String username;

	/** パスワード */
	String password;

	/** 付箋を前面に */
	boolean toFront = false;

    /** ユーザーフォーム */
    UserForm uf;

	/** ノートブック一覧 */
	List<Notebook> notebooks;

	/** 認証トークン */
	String authToken;

	/** Evernoteの問い合わせ */
	NoteStore.Client noteStore;

	/** 横幅 */
	int displayWidth;

	/** 縦幅 */
	int displayHeight;

	/** 付箋リスト */
	ArrayList<Sticky> stickyList = new ArrayList<Sticky>();

	/** Evernoteリスト */
	ArrayList<EVNote> evnoteList = new ArrayList<EVNote>();

	/** タグにマッチするパターン */
	public static Pattern pattern = Pattern.compile("<.+?>", Pattern.DOTALL);

    /** ソケットスレッド */
    SocketThread socketThread;

	/**
	 * Runs no setup at all: no tray icon, no connection and no sync thread exist until init is
	 * called on this instance.
	 */
	public StickyManager(){}

	/**
	 * Does the whole startup at once, so the instance is already syncing when this returns.
	 */
	public StickyManager(String username, String password)
	{
		init(username, password);
	}

	/**
	 *
	 * Stickyの初期化
	 */
	public void init(String username, String password)
	{
		// Runs first so that displayWidth and displayHeight are set before the first sync places
		// any dialog.
		initAWT();
		this.username = username;
		this.password = password;
		try
		{
			// A missing or unreadable ini file is only reported, and the built-in defaults stay in
			// force.
			initProperties();
		}
		catch(Exception e){System.err.println("iniファイル読み込み失敗．");}
		try
		{
			System.out.println("Evernoteサーバに接続．");
			// A failed connection does not stop startup; the thread still starts, its first sync
			// fails, and run reconnects after one wait.
			initEvernote();
			System.out.println("接続成功．");
		}
		catch(Exception e){System.err.println("接続失敗．");}
		// Starts run on this thread, so init must be called at most once per instance, because
		// Thread.start throws if called again.
		start();
	}

	/**
	 *
	 * iniファイルを読みこむ
	 */
	public void initProperties()
	{
		try
		{
			EncodedProperties prop = new EncodedProperties();
			prop.load(iniFile);
			// Unlike the URL lines, TAG falls back to a fixed "!" rather than to its current
			// value.
			TAG         = prop.getProperty("TAG", "!");
			userStoreUrl     = prop.getProperty("USER_STORE_URL", userStoreUrl);				// Evernoteサーバ(UserStore)
			noteStoreUrlBase = prop.getProperty("NOTE_STORE_URL_BASE", noteStoreUrlBase);	// Evernoteサーバ(NoteStore)
			// If WIDTH_MAX or a later numeric key is missing or not a number, parseInt throws, the
			// catch below prints it, and that key and every one after it keep their earlier
			// values.
			WIDTH_MAX   = Integer.parseInt(prop.getProperty("WIDTH_MAX"));				// 付箋の横幅の最大
			HEIGHT_MAX  = Integer.parseInt(prop.getProperty("HEIGHT_MAX"));				// 付箋の高さの最大
			LIST_MAX    = Integer.parseInt(prop.getProperty("LIST_MAX"));				// Evernoteの同期をどのくらいの数でListingするか
			// The ini value is in minutes: 5 becomes 5 * 1000 * 60 = 300000 ms between syncs.
			SLEEP_TIME  = Integer.parseInt(prop.getProperty("SLEEP_TIME")) * 1000 * 60;	// 同期の待ち時間 ( 分 * 1000ミリ秒 * 60秒 )
		}
		catch(Exception e){e.printStackTrace();}
	}

	/**
	 *
	 * タスクトレイを作成する．
	 */
	public void initAWT()
	{
		// ----------------------------------
		// 画面サイズを取得する．
		// ----------------------------------
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Only the default screen is measured, so dialogs are laid out against that screen alone.
		DisplayMode displayMode = env.getDefaultScreenDevice().getDisplayMode();
		displayWidth = displayMode.getWidth();
		displayHeight = displayMode.getHeight();

		// ----------------------------------
		// タスクトレイを出現させる．
		// ----------------------------------
		final SystemTray tray = SystemTray.getSystemTray();
		final Image image = Toolkit.getDefaultToolkit().getImage("icon_small.png");

		// ----------------------------------
		// 右クリックメニューを作る．
		// ----------------------------------
		PopupMenu popup = new PopupMenu();
		// TrayIconはawt.
		final TrayIcon icon = new TrayIcon(image, "Evernote Sticky", popup);
		MenuItem openMenu  = new MenuItem("Show All");
		openMenu.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					openAllSticky();
				}
			}
		);
		MenuItem hideMenu  = new MenuItem("Hide All");
		hideMenu.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					hideSticky();
				}
			}
		);
		MenuItem frontMenu  = new MenuItem("Switch");
		frontMenu.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					 switchShowing();
				}
			}
		);
		MenuItem updateMenu  = new MenuItem("Sync");
		updateMenu.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// 繰り返しの同期と重ならないよう順番を待つ．付箋を閉じるとき(dispose)にイベントスレッドを待つので，別スレッドで待つ．
					new Thread()
					{
						public void run()
						{
							// Failures here are only printed; unlike run, this path does not try
							// to reconnect.
							try{syncEvernote();}
							catch(Exception ex){System.err.println("検索失敗．");}
						}
					}.start();
				}
			}
		);
		MenuItem exitMenu  = new MenuItem("Exit");
		exitMenu.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The icon is removed before exiting so that it does not stay behind in the
					// tray.
					tray.remove(icon);
					System.exit(0);
				}
			}
		);
		popup.add(openMenu);
		popup.add(hideMenu);
		popup.add(frontMenu);
		popup.add(updateMenu);
		popup.add(exitMenu);
		try{tray.add(icon);}
        catch(AWTException e){e.printStackTrace();}
	}

	/**
	 *
	 * Evernoteサーバに接続
	 */
	public void initEvernote()throws Exception
	{
		THttpClient userStoreTrans  = new THttpClient(userStoreUrl);
		TBinaryProtocol userStoreProt  = new TBinaryProtocol(userStoreTrans);
		UserStore.Client userStore  = new UserStore.Client(userStoreProt, userStoreProt);
		// The server is asked whether it accepts this client's major protocol version and minor
		// version 15; a refusal aborts the connection by throwing.
		boolean versionOk = userStore.checkVersion("Evernote's EDAMDemo (Java)", Constants.EDAM_VERSION_MAJOR, (short)15);
		if (!versionOk)
		{
			System.err.println("Incomatible EDAM client protocol version");
			throw new Exception("checkVersion");	// 接続成功としない
		}
		// Logs in with the username and password plus the consumer key and secret, and keeps the
		// returned token for every later NoteStore call.
		AuthenticationResult authResult = userStore.authenticate(username, password, consumerKey, consumerSecret);
		User user  = authResult.getUser();
		authToken = authResult.getAuthenticationToken();

		// Each user's notes sit on a shard, so the NoteStore URL is the base URL followed by that
		// user's shard id.
		String noteStoreUrl  = noteStoreUrlBase + user.getShardId();
		THttpClient noteStoreTrans  = new THttpClient(noteStoreUrl);
		TBinaryProtocol noteStoreProt  = new TBinaryProtocol(noteStoreTrans);
		noteStore = new NoteStore.Client(noteStoreProt, noteStoreProt);
		// The notebook list is read once per connection, so notebooks made later are searched only
		// after a reconnect.
		notebooks = noteStore.listNotebooks(authToken);
	}

	/**
	 *
	 * Evernoteから付箋を同期する．繰り返しとタスクトレイのSyncが順番になるようevnoteListで待つ．
	 */
	public void syncEvernote()throws Exception
	{
		// The loop in run and the tray Sync thread both lock evnoteList, so two syncs never run at
		// once.
		synchronized(evnoteList)
		{
			System.out.println("同期開始");
			searchEvernote();	// Evernoteから
			// invokeAndWait blocks until the dialogs are updated, so evnoteList is not cleared by
			// another sync while updateSticky is still reading it.
			EventQueue.invokeAndWait(() -> updateSticky());	// 付箋を(Swingはイベントスレッドで)
			System.out.println("同期完了");
		}
	}

	/**
	 *
	 * 繰り返し要件
	 */
	public void run()
	{
		// The first sync happens right away, and then one happens every SLEEP_TIME; after a
		// failure, the next sync comes right after the reconnect attempt.
		while(true)
		{
			try
			{
				syncEvernote();
				sleep(SLEEP_TIME);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.err.println("検索失敗．");
				try
				{
					// Waits before reconnecting, so a server that is down is retried once per
					// interval rather than in a tight loop.
					sleep(SLEEP_TIME);
					System.out.println("Evernoteサーバに再接続．");
					initEvernote();
					System.out.println("接続成功．");
				}
				catch(Exception ex)
				{
					System.err.println("接続失敗．");
				}
			}
		}
	}

	/**
	 *
	 * 付箋を最新(変更)する．
	 * 位置調整は作成時と変更時する．
	 */
	public void updateSticky()
	{
		// Holds the y position for the next unmoved dialog, starting 10 px below the top of the
		// screen.
		int currentHeight = 10;
		ArrayList<Sticky> newStickyList = new ArrayList<Sticky>();
		// Once currentHeight passes displayHeight the loop stops, so the remaining notes get no
		// dialog, and any dialog they already had is disposed below.
		for(int i=0;i<evnoteList.size();i++)
		{
			EVNote evn = evnoteList.get(i);
			Sticky sticky = getSticky(evn);
			// 保持してない場合は付箋を作成
			if(sticky == null)
			{
				sticky = Sticky.createSticky(evn);
			}
			// 保持してる場合は付箋に最新のEVNoteの値を同期
			else
			{
				sticky.setEVNote(evn);
			}
			// ----補足事項----
			// 付箋に最新のEVNoteの情報がすでにあるためEVNoteの比較は必要なし
			// ----------------
			newStickyList.add(sticky);
			// 位置が移動されていない付箋なら
			if(!sticky.moved)
			{
				// 付箋のサイズ
				int w = sticky.dialog.getBounds().width;
				int h = sticky.dialog.getBounds().height;
				// 付箋のサイズが最大サイズを超えている場合調整する．
				if(sticky.dialog.getBounds().width  > WIDTH_MAX)w = WIDTH_MAX;
				if(sticky.dialog.getBounds().height > HEIGHT_MAX)h = HEIGHT_MAX;
				// The dialog is placed against the right edge with a 10 px margin: with a 1920 px
				// wide screen and a 300x200 dialog, it goes to x = 1610, and the next dialog
				// starts 210 px lower.
				sticky.dialog.setBounds(new Rectangle((displayWidth-w-10), currentHeight, w, h));
				// 付箋の縦幅 + 付箋の上１０ピクセル余裕を開ける
				currentHeight = currentHeight + h + 10;	// 読み戻した位置や大きさは，直前のpackの分がまだ届いて古いことがある
				// 新しく作成された付箋であれば
				if(!stickyList.contains(sticky))sticky.dialog.setVisible(true);
			}
			// 付箋の高さの合計が画面縦サイズを超えていれば
			if(currentHeight > displayHeight)break;
		}
		// 表示されている付箋で保持してない付箋を削除する．
		for(Iterator<Sticky> iter = stickyList.iterator(); iter.hasNext(); )
		{
			// A dialog whose note is no longer among the results, or was cut off by the height
			// limit, is disposed and dropped.
			Sticky sticky = iter.next();
			if(!newStickyList.contains(sticky))
			sticky.dialog.dispose();
		}
		// Replaces the list, so later tray actions act only on the current dialogs.
		stickyList = newStickyList;
    }

    /**
	 *
	 * evernoteを持っている付箋が存在すればその付箋を返す．なければnullを返す．
	 *
     * @param evn 対象のEVNote
     * @return 該当する付箋．なければnull
     */
    public Sticky getSticky(EVNote evn)
	{
		// Notes are matched by GUID, so a note whose title or content changed still keeps its
		// existing dialog.
		String guid = evn.note.getGuid();
		// 付箋を順繰り
		for(Iterator<Sticky> iter=stickyList.iterator();iter.hasNext();)
		{
			Sticky sticky = iter.next();
			// 付箋がEvernoteを保持していれば
			if(sticky.evn.note.getGuid().equals(guid))return sticky;
		}
		return null;
	}


	/**
	 *
	 * Evernoteサーバから付箋のもとのデータを探索する．
	 */
	public void searchEvernote()throws Exception
	{
		// Clears the list first, so a failure partway through leaves only the notes found before
		// it.
		evnoteList.clear();
		// ノートブックを順繰り
        for(Notebook notebook : notebooks)
		{
			// Each notebook gets its own query, so one sync can return up to LIST_MAX notes per
			// notebook, newest first. If the connection never succeeded, notebooks is null here
			// and the loop throws, which run answers with a reconnect.
			NoteFilter filter = new NoteFilter();
			// フィルター設定　※ソートをする場合には，ascendingを設定する（CREATED, false）。
			filter.setOrder(NoteSortOrder.CREATED.getValue());    // Note ソート順 ( field )
			filter.setAscending(false);                           // Note ソート順 ( 昇順、降順 )
			filter.setNotebookGuid(notebook.getGuid());           // 対象のノートブック
			filter.setWords("tag:" + TAG);                        // Note 検索設定 :: TAGで絞り込む
			// Noteの一覧 [開始: 0 ~ 件数: LIST_MAX]
	        NoteList noteList = noteStore.findNotes(authToken, filter, 0, LIST_MAX);
			List<Note> notes = noteList.getNotes();
			for (Note note : notes)
			{
				String content = noteStore.getNoteContent(authToken, note.getGuid());
				// The registration tag is taken out of the list, so only the note's other tags
				// reach the dialog.
				List<String> tags = noteStore.getNoteTagNames(authToken, note.getGuid());
				// 登録タグをタグ一覧から除く
				if(tags != null)tags.remove(TAG);
				// Converts the note's XML body into an html/body document in string form before it
				// is stored.
				content = evn2html(content);
				EVNote evn = new EVNote(note.getTitle(), tags, content, note, content);
			    evnoteList.add(evn);
			}
        }
	}

    /**
	 *
	 * 非表示にされていない付箋を表示する．
	 */
    public void openSticky()
	{
		for(Sticky sticky : stickyList)
		{
			// Dialogs the user has hidden stay hidden here; openAllSticky is the call that clears
			// that flag.
			if(!sticky.hide)sticky.dialog.setVisible(true);
		}
		toFront();
	}

	/**
	 *
	 * 全ての付箋を表示する．
	 */
	public void openAllSticky()
	{
		for(Sticky sticky : stickyList)
		{
			// Clearing the flag also means later calls to openSticky will show this dialog.
			sticky.hide = false;
			sticky.dialog.setVisible(true);
		}
		toFront();
	}

	/**
	 *
	 * 付箋を消す．
	 */
	public void hideSticky()
	{
		for(Sticky sticky : stickyList)
			sticky.dialog.setVisible(false);
    }

	/**
	 *
	 * 付箋を前面に出す．
	 */
	public void toFront()
	{
		for(Sticky sticky : stickyList)
		{
			// Setting always-on-top and then clearing it raises the window once without leaving it
			// pinned above other windows.
			sticky.dialog.setAlwaysOnTop(true);
			sticky.dialog.setAlwaysOnTop(false);
			sticky.dialog.toFront();	// ウィンドウマネージャが無いとsetAlwaysOnTopでは前面に出ない
		}
    }

	/**
	 *
	 * 付箋を背面に回す．
	 */
	public void toBackground()
	{
		for(Sticky sticky : stickyList)
		{
			sticky.dialog.toBack();
		}
    }

	/**
	 *
	 * 付箋の前面・背面を切り替える．
	 */
	public void switchShowing()
	{
		// The flag records which action comes next, not the current state: false means this call
		// sends the dialogs to the back.
		if(!toFront)
		{
			toBackground();
			toFront = true;
		}
		else
		{
			toFront();
			toFront = false;
		}
	}

/**
	 * 以下コンテンツの型変換に関するメソッド
	 */
	public String evn2html(String content)
	{
		// If the content does not parse, string2Document gives null, evnDoc2Html then fails inside
		// its own catch, and the note is shown with an empty body.
		Document evnDoc  = string2Document(content);
		Document htmlDoc  = evnDoc2Html(evnDoc);
		return document2String(htmlDoc);
	}

	public static Document evnDoc2Html(Document document)
	{
		// Stays null only if no builder can be created; once the html and body elements exist,
		// later failures still return them.
		Document doc = null;
		try
		{
			// Document 構築
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			doc = builder.newDocument();
			// HTMLタグの作成
			Element html = doc.createElement("html");
			Element body = doc.createElement("body");
			doc.appendChild(html);
			html.appendChild(body);

			// document の内容を doc にコピー
			NodeList list = document.getDocumentElement().getChildNodes();
			// Copies each child of the source root deeply into body, so the source's root element
			// itself is dropped and its contents sit directly inside body.
			for(int i=0;i<list.getLength();i++)
			{
				Node child = list.item(i);
				Node importNode = doc.importNode(child, true);
				body.appendChild(importNode);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return doc;
	}

	/**
		 * ドキュメントを文字列に変換します。<br>
		 * @param document 文字列化したいドキュメント
		 * @return document の内容を表す文字列
		 */
	public static String document2String(Document document)
	{
		return element2String(document.getDocumentElement());
	}

	/**
		 * XML タグを文字列に変換します。<br>
		 * @param elem 文字列化したい XML
		 * @return elem を文字列化したもの
		 */
	public static String element2String(Element elem)
	{
		// 出力先の設定に関するオブジェクト
		StringWriter strWtr = new StringWriter();
		StreamResult strResult = new StreamResult(strWtr);
		// Transformer の生成
		TransformerFactory tfac = TransformerFactory.newInstance();
		try
		{
			Transformer trans = tfac.newTransformer();
			// Without the XML declaration, the string can be placed straight into the dialog
			// content.
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.transform(new DOMSource(elem), strResult);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// If the transform fails, this returns whatever was written before the failure, which may
		// be an empty string.
		return strResult.getWriter().toString();
	}

	public static Document string2Document(String str)
	{
		Document doc = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部のDTDや実体は読みに行かない(ENMLのDOCTYPEはそのまま受け付ける)
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			StringReader strReader = new StringReader(str);
			doc = builder.parse(new InputSource(strReader));
		} catch (Exception e) { e.printStackTrace(); }
		// Returns null when parsing fails; callers get no exception.
		return doc;
	}



	/** Java 起動用 */
    public static void main(String args[])throws Exception
	{
        try
        {
			// A file named lock in the working directory is the shared marker; a second process
			// cannot lock it while the first holds it.
			FileChannel fc  = new FileOutputStream(new File("lock")).getChannel();
			lock = fc.tryLock();
			// A null result means another process already holds the lock. If opening or locking
			// the file throws instead, the error is ignored and startup goes on without a lock.
			if (lock==null) return;  //既に起動している場合は終了する
        }
        catch (Exception ex)
        {
        }

		// Credentials are read with plain Properties here, while initProperties reads the same
		// file with EncodedProperties.
		String username = "";
		String password = "";
		try(InputStream in  = new FileInputStream(new File(iniFile)))
		{
			Properties prop = new Properties();
			prop.load(in);
			username = prop.getProperty("EVERNOTE_USERNAME", "");
			password = prop.getProperty("EVERNOTE_PASSWORD", "");
		}
		catch(Exception e){e.printStackTrace();}
        if(username.equals("") || password.equals(""))
        {
            // ウィンドウの作成
            StickyManager sm = new StickyManager();
            // With either credential missing, the credentials are asked for through a form, and
            // this manager stays uninitialized until init is run on it.
            UserForm.createUserForm(username, password, sm);
            // ソケットの作成
            new SocketThread(sm);
        }
        else
        {
            // ウィンドウの作成
            StickyManager sm = new StickyManager(username, password);
            // ソケットの作成
            new SocketThread(sm);
        }
	}
}
