/*
 * Drives StickyManager from end to end against a local HTTP server that answers Evernote calls
 * from two .enex files copied into a temp folder. A Robot supplies real mouse input and reads
 * screen pixels. Each test writes its own settings file and points StickyManager.iniFile at it.
 * After every test, cleanUp removes tray icons and windows and restores Home.enex. Tests wait by
 * polling through waitFor rather than by fixed sleeps.
 */
package jp.lorranix.sticky;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EvernoteStub;

/**
 * スタンドインのEvernoteサーバとXvfb上のタスクトレイで，利用者の操作を試す．
 */
public class StickyManagerTest
{
	/**
	 * Shared by all tests and set once in startStub: the temp folder, the two notebook files the
	 * server reads, and one Robot.
	 */
	static Path dir;
	static File home;
	static File work;
	static Robot robot;

	@BeforeClass
	public static void startStub() throws Exception
	{
		dir = Files.createTempDirectory("sticky");
		home = dir.resolve("Home.enex").toFile();
		work = dir.resolve("Work.enex").toFile();
		// Tests edit these copies, never the files under stubs/, so cleanUp can restore Home.enex
		// from the originals.
		Files.copy(new File("stubs/Home.enex").toPath(), home.toPath());
		Files.copy(new File("stubs/Work.enex").toPath(), work.toPath());
		// Serves the account demo/secret on port 18181 for the whole run; ini() points both store
		// URLs there.
		EvernoteStub.start(18181, "demo", "secret", Arrays.asList(home, work));
		robot = new Robot();
		// Adds a 20 ms pause after each Robot action, so the window system can deliver one event
		// before the next.
		robot.setAutoDelay(20);
	}

	@After
	public void cleanUp() throws Exception
	{
		// Without these removals, shown() and menu() could count or pick up windows and icons left
		// by an earlier test.
		for(TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())SystemTray.getSystemTray().remove(icon);
		for(Window window : Window.getWindows())window.dispose();
		// Only Home.enex is rewritten, by the sync test, so only Home.enex is restored.
		Files.copy(new File("stubs/Home.enex").toPath(), home.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static String ini(String username, int port)
	{
		// Note tagged ! become stickies, each sticky is capped at 300x60, and both store URLs aim
		// at the local server. The port is a parameter so each caller picks its own.
		return "EVERNOTE_USERNAME=" + username + "\nEVERNOTE_PASSWORD=secret\nTAG=!\nWIDTH_MAX=300\nHEIGHT_MAX=60\nLIST_MAX=2\nSLEEP_TIME=10\nPORT=" + port
			+ "\nUSER_STORE_URL=http://localhost:18181/edam/user\nNOTE_STORE_URL_BASE=http://localhost:18181/edam/note/\n";
	}

	static void writeIni(String text) throws Exception
	{
		Path ini = dir.resolve("Sticky.ini");
		Files.write(ini, text.getBytes("UTF-8"));
		// StickyManager and SocketThread read settings from this static path, so it must be set
		// before either is created.
		StickyManager.iniFile = ini.toString();
	}

	static StickyManager start() throws Exception
	{
		writeIni(ini("demo", 34570));
		final StickyManager sm = new StickyManager("demo", "secret");
		// The sample notebooks give three stickies under these settings, so this returns only
		// after the first sync has filled stickyList.
		waitFor(() -> sm.stickyList.size() == 3);
		return sm;
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 100 ms, 100 times, about 10 s in all, then asserts once more so that a
		// timeout fails the test.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static int shown()
	{
		int n = 0;
		// Only visible JDialogs, that is stickies, are counted; the login JFrame and other frames
		// are not.
		for(Window window : Window.getWindows())if(window instanceof JDialog && window.isVisible())n++;
		return n;
	}

	/** タスクトレイのアイコンのメニューを選ぶ */
	static void menu(final String label) throws Exception
	{
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		final PopupMenu popup = icons[icons.length - 1].getPopupMenu();
		EventQueue.invokeAndWait(() ->
		{
			for(int i = 0; i < popup.getItemCount(); i++)
			{
				MenuItem item = popup.getItem(i);
				// Fires the first action listener of each item with a matching label on the event
				// thread, as a menu click would, without opening the popup.
				if(item.getLabel().equals(label))item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
			}
		});
	}

	/** Syncを選び，同期が終わるのを待つ */
	static void sync(StickyManager sm) throws Exception
	{
		List<Sticky> before = sm.stickyList;
		menu("Sync");
		// The sync counts as finished when stickyList refers to a different list object. This
		// relies on each sync assigning a new list rather than editing the old one.
		waitFor(() -> sm.stickyList != before);
	}

	static Point titleOf(Sticky sticky)
	{
		Point p = sticky.titleLabel.getLocationOnScreen();
		// Five pixels inside the title label's top-left corner, on a part that has the drag and
		// click listeners.
		return new Point(p.x + 5, p.y + 5);
	}

	static void doubleClick(Sticky sticky) throws Exception
	{
		Point p = titleOf(sticky);
		robot.mouseMove(p.x, p.y);
		// Two press/release pairs at one spot, 20 ms apart, arrive as a double click with a click
		// count of 2.
		for(int i = 0; i < 2; i++)
		{
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		waitFor(() -> !sticky.dialog.isVisible());
	}

	static Process java(String mainClass, String arg, File workDir) throws Exception
	{
		// Runs in a separate JVM on this test's class path. stderr is merged into stdout, so
		// getInputStream shows both.
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), mainClass, arg);
		return pb.directory(workDir).redirectErrorStream(true).start();
	}

	/** 別プロセスでExitを選ぶ */
	public static class ExitChild
	{
		public static void main(String[] args) throws Exception
		{
			// The settings path arrives as the only argument, because a new JVM does not share
			// this JVM's static field.
			StickyManager.iniFile = args[0];
			StickyManager.main(args);
			// Runs when the JVM ends after Exit and prints how many tray icons remain; the parent
			// reads this from the merged output.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("icons=" + SystemTray.getSystemTray().getTrayIcons().length)));
			waitFor(() -> shown() == 3);
			menu("Exit");
		}
	}

	@Test
	public void startWithAccountSyncsAndRefusesSecondCopy() throws Exception
	{
		writeIni(ini("demo", 34571));
		// With no arguments, the account is expected to come from EVERNOTE_USERNAME and
		// EVERNOTE_PASSWORD in the ini.
		StickyManager.main(new String[0]);
		waitFor(() -> shown() == 3);
		// Five menu items are expected; the tests use Sync, Hide All, Show All, Switch and Exit.
		assertEquals(5, SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItemCount());
		System.gc();	// GCでロックが外れないこと
		Process second = java("jp.lorranix.sticky.StickyManager", "", new File("."));
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		// The second copy must end within 20 s and print nothing, not even a stack trace.
		assertEquals(0, second.getInputStream().readAllBytes().length);
	}

	@Test
	public void loginFormConnectsWithTypedAccount() throws Exception
	{
		writeIni(ini("demo", 34572));
		final StickyManager sm = new StickyManager();
		UserForm.createUserForm("", "secret", sm);
		sm.uf.usernameField.setText("demo");
		// doClick runs on the event thread, as a real button press would.
		EventQueue.invokeAndWait(() -> sm.uf.loginButton.doClick());
		assertFalse(sm.uf.isDisplayable());
		waitFor(() -> sm.stickyList.size() == 3);
	}

	@Test
	public void syncStacksTaggedNotesAndFollowsChanges() throws Exception
	{
		writeIni(ini("demo", 34570));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// stdout is captured so the wait below can count the manager's 同期完了 message.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		StickyManager sm;
		try
		{
			sm = new StickyManager("demo", "secret");
			menu("Sync");	// 繰り返しの同期と重なっても，どちらも終わって付箋は１組
			// Limit -1 keeps a trailing empty piece, so both "A同期完了B同期完了" and "A同期完了B同期完了C" split
			// into 3 pieces for two messages; limit 0 would give 2 for the first.
			waitFor(() -> out.toString(StandardCharsets.UTF_8).split("同期完了", -1).length == 3);
		}
		finally{System.setOut(stdout);}
		assertEquals(3, shown());
		assertEquals("Call mom", sm.evnoteList.get(0).title);
		assertEquals("Shopping", sm.evnoteList.get(1).title);
		assertEquals("Release plan", sm.evnoteList.get(2).title);
		assertEquals(Arrays.asList("errand"), sm.evnoteList.get(1).tags);
		assertTrue(sm.evnoteList.get(1).content.startsWith("<html>") && sm.evnoteList.get(1).content.contains("<li>Milk</li>"));
		waitFor(() -> sm.stickyList.stream().allMatch(sticky -> sticky.dialog.getHeight() <= 60));	// X11の大きさの知らせが届き終わるまで
		// Stickies are expected stacked down the right edge at x = displayWidth − width − 10. The
		// first top is at 10 and each next top is 10 px below the one above. For example, heights
		// 40 and 60 give tops of 10, 60 and 130.
		int y = 10;
		for(Sticky sticky : sm.stickyList)
		{
			Rectangle r = sticky.dialog.getBounds();
			assertTrue(sticky.dialog.isVisible() && r.width <= 300 && r.height <= 60);
			assertEquals(new Point(sm.displayWidth - r.width - 10, y), r.getLocation());
			y += r.height + 10;
		}
		List<Sticky> before = sm.stickyList;
		// Renames one note and swaps Shopping's note for a newer note tagged !, so the next sync
		// sees a change, an addition and a removal. The regex stops at the first newline, so it
		// relies on the whole Shopping note sitting on one line of Home.enex.
		String data = new String(Files.readAllBytes(home.toPath()), "UTF-8").replace("Call mom", "Call dad")
			.replaceFirst("<note><title>Shopping.*\n", "<note><title>New</title><content><![CDATA[<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>x</en-note>]]></content><created>20261215T000000Z</created><tag>!</tag></note>\n");
		Files.write(home.toPath(), data.getBytes("UTF-8"));
		sync(sm);
		assertEquals("New", sm.stickyList.get(0).evn.title);
		assertTrue(sm.stickyList.get(0).evn.content.contains(">x<"));	// DTDは読みに行かない
		// The Call mom sticky is expected to be the same object, now second and updated in place,
		// while Shopping's sticky is disposed.
		assertSame(before.get(0), sm.stickyList.get(1));
		assertEquals("Call dad", before.get(0).titleLabel.getText());
		assertFalse(before.get(1).dialog.isDisplayable());
	}

	@Test
	public void stackingStopsAtScreenBottom() throws Exception
	{
		StickyManager sm = start();
		Sticky third = sm.stickyList.get(2);
		// Sets displayHeight one pixel below the second sticky's top, which leaves no room for the
		// third. The next sync should then keep two stickies and dispose the third.
		sm.displayHeight = sm.stickyList.get(1).dialog.getY() + 1;
		sync(sm);
		assertEquals(2, sm.stickyList.size());
		assertFalse(third.dialog.isDisplayable());
	}

	@Test
	public void stickyShowsNoteMovesAndHides() throws Exception
	{
		StickyManager sm = start();
		Sticky sticky = sm.stickyList.get(1);
		assertEquals("Shopping  [errand]", sticky.titleLabel.getText());
		assertTrue(sticky.contentPane.getText().contains("Coffee beans"));
		Point p = titleOf(sticky);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten steps of (−30, +20) drag the sticky 300 px left and 200 px down.
		for(int i = 1; i <= 10; i++)robot.mouseMove(p.x - 30 * i, p.y + 20 * i);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> sticky.moved);
		Point moved = sticky.dialog.getLocation();
		sync(sm);
		// A sticky the user moved keeps its place across a sync.
		assertEquals(moved, sticky.dialog.getLocation());
		doubleClick(sticky);
		assertTrue(sticky.hide);
	}

	@Test
	public void showAllShowsEvenHiddenOnes() throws Exception
	{
		StickyManager sm = start();
		// This sticky is hidden by double click before Hide All, to check that Show All also
		// clears its hide flag.
		doubleClick(sm.stickyList.get(0));
		menu("Hide All");
		menu("Show All");
		for(Sticky sticky : sm.stickyList)assertTrue(sticky.dialog.isVisible() && !sticky.hide);
	}

	@Test
	public void hideAllHidesEverySticky() throws Exception
	{
		start();
		menu("Hide All");
		assertEquals(0, shown());
	}

	@Test
	public void switchSendsStickiesBackAndFront() throws Exception
	{
		StickyManager sm = start();
		Rectangle r = sm.stickyList.get(0).dialog.getBounds();
		// A blue undecorated frame laid exactly over the first sticky, so one pixel just inside it
		// shows which window is on top.
		JFrame cover = new JFrame();
		cover.setUndecorated(true);
		cover.getContentPane().setBackground(Color.BLUE);
		cover.setBounds(r);
		cover.setVisible(true);
		final int x = r.x + 2, y = r.y + 1;
		waitFor(() -> robot.getPixelColor(x, y).equals(Color.BLUE));
		menu("Switch");
		// Switch is expected to toggle: after two presses the stickies are over the cover, and
		// after a third they are under it again.
		menu("Switch");
		waitFor(() -> robot.getPixelColor(x, y).equals(Sticky.COLOR));
		menu("Switch");
		waitFor(() -> robot.getPixelColor(x, y).equals(Color.BLUE));
	}

	@Test
	public void exitLeavesTrayAndEnds() throws Exception
	{
		writeIni(ini("demo", 34573));
		// The child gets the settings path as its argument and runs in the temp folder.
		Process child = java("jp.lorranix.sticky.StickyManagerTest$ExitChild", StickyManager.iniFile, dir.toFile());
		assertTrue(child.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
		// icons=0 shows that Exit removed the tray icon before the JVM ended.
		assertTrue(new String(child.getInputStream().readAllBytes(), "UTF-8").contains("icons=0"));
	}

	@Test
	public void resyncsAfterServiceComesBack() throws Exception
	{
		// No server listens on 18182 yet. SLEEP_TIME is removed from the ini, leaving the 300 set
		// on sm before init as the interval this test relies on.
		writeIni(ini("demo", 34574).replace("18181", "18182").replace("SLEEP_TIME=10\n", ""));
		final StickyManager sm = new StickyManager();
		sm.SLEEP_TIME = 300;
		sm.init("demo", "secret");
		Thread.sleep(1000);
		// After a second with no server, the manager must still be running with no stickies.
		assertTrue(sm.isAlive() && sm.stickyList.isEmpty());
		HttpServer stub = EvernoteStub.start(18182, "demo", "secret", Arrays.asList(home, work));
		waitFor(() -> sm.stickyList.size() == 3);
		// A long SLEEP_TIME is set before the server stops, so further attempts do not keep
		// hitting the closed port during later tests.
		sm.SLEEP_TIME = 600000;
		stub.stop(0);
	}

	@Test
	public void stickySwitchShowsStickiesNotHiddenOneByOne() throws Exception
	{
		// This is SocketThread's default port.
		writeIni(ini("demo", 34566));
		final StickyManager sm = new StickyManager("demo", "secret");
		new SocketThread(sm);
		waitFor(() -> sm.stickyList.size() == 3);
		doubleClick(sm.stickyList.get(0));
		menu("Hide All");
		new StickySwitch();
		// Each connection should show the stickies not hidden by double click, so two of the three
		// after the first was hidden.
		waitFor(() -> shown() == 2);
		assertFalse(sm.stickyList.get(0).dialog.isVisible());
	}

	@Test
	public void settingsAreUtf8AndAddressesSurviveMissingNumbers() throws Exception
	{
		// Sets only a non-ASCII TAG and one URL, to check that UTF-8 is read and that missing
		// numbers fall back; WIDTH_MAX is then expected to be 400.
		writeIni("TAG=付箋\nUSER_STORE_URL=http://localhost:1/edam/user\n");
		StickyManager sm = new StickyManager();
		sm.initProperties();
		assertEquals("付箋", sm.TAG);
		assertEquals("http://localhost:1/edam/user", sm.userStoreUrl);
		assertEquals(400, sm.WIDTH_MAX);
	}
}
