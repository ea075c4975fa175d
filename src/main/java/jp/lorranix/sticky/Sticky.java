/*
 * Builds an undecorated yellow window for one EVNote, with a title-and-tags label above a
 * read-only HTML pane. One mouse listener on both parts lets a drag move the window and a double
 * click hide it, and records these in moved and hide. setEVNote can be called again to refresh the
 * text, and it resizes the window to fit only until the first drag.
 */
package jp.lorranix.sticky;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * 付箋ウィンドウ
 */
public class Sticky
{
	/** 付箋の色 */
	static final Color COLOR = new Color(255, 255, 160);

	/** 表示しているEVNote */
	EVNote evn;

	/** 付箋のウィンドウ */
	JDialog dialog;

	/** ユーザーが移動したか */
	boolean moved = false;

	/** ユーザーが非表示にしたか */
	boolean hide = false;

	/** タイトルとタグ */
	JLabel titleLabel = new JLabel();

	/** 内容 */
	JEditorPane contentPane = new JEditorPane("text/html", "");

	/** ドラッグ開始時のウィンドウ内の位置 */
	Point offset;

	/**
	 *
	 * 付箋を作成する．
	 */
	public static Sticky createSticky(EVNote evn)
	{
		final Sticky sticky = new Sticky();
		sticky.dialog = new JDialog();
		sticky.dialog.setUndecorated(true);
		sticky.titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		sticky.contentPane.setEditable(false);
		sticky.contentPane.setBackground(COLOR);
		sticky.dialog.getContentPane().setBackground(COLOR);
		sticky.dialog.add(sticky.titleLabel, BorderLayout.NORTH);
		sticky.dialog.add(new JScrollPane(sticky.contentPane), BorderLayout.CENTER);
		// ドラッグで移動，ダブルクリックで非表示
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// Remembers where inside the window the press landed, so the drag keeps that point
				// under the pointer. Example: a press at screen (510, 220) with the window at
				// (500, 200) gives an offset of (10, 20), and dragging to (610, 320) puts the
				// window at (600, 300).
				sticky.offset = new Point(e.getXOnScreen() - sticky.dialog.getX(), e.getYOnScreen() - sticky.dialog.getY());
			}

			public void mouseDragged(MouseEvent e)
			{
				sticky.dialog.setLocation(e.getXOnScreen() - sticky.offset.x, e.getYOnScreen() - sticky.offset.y);
				sticky.moved = true;
			}

			public void mouseClicked(MouseEvent e)
			{
				// Only a click count of exactly 2 hides the window; single and triple clicks do
				// nothing.
				if(e.getClickCount() != 2)return;
				sticky.hide = true;
				sticky.dialog.setVisible(false);
			}
		};
		// Each part needs both registrations, because drag events arrive only through the motion
		// listener and presses and clicks only through the mouse listener.
		sticky.titleLabel.addMouseListener(mouse);
		sticky.titleLabel.addMouseMotionListener(mouse);
		sticky.contentPane.addMouseListener(mouse);
		sticky.contentPane.addMouseMotionListener(mouse);
		sticky.setEVNote(evn);
		return sticky;
	}

	/**
	 *
	 * 付箋にEVNoteの内容を表示する．移動されていなければ内容の大きさにする．
	 */
	public void setEVNote(EVNote evn)
	{
		this.evn = evn;
		String tags = (evn.tags == null) ? "" : String.join(", ", evn.tags);
		// Example: the title Shopping with the tags [errand] gives "Shopping  [errand]". A null or
		// empty list leaves the bare title.
		titleLabel.setText(tags.isEmpty() ? evn.title : evn.title + "  [" + tags + "]");
		contentPane.setText(evn.content);
		// Puts the caret at the start so the scroll pane opens at the top of the note.
		contentPane.setCaretPosition(0);
		// After the user drags the window, a refresh keeps its current size.
		if(!moved)dialog.pack();
	}
}
