/*
 * Shows a small login window prefilled with a username and password. Pressing Login disposes it
 * and passes the typed account to StickyManager.init. The form is stored in sm.uf before it is
 * shown, so the manager and the tests can reach its fields.
 */
package jp.lorranix.sticky;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Evernoteのアカウントを入力するフォーム
 */
public class UserForm extends JFrame
{
	/** ユーザー名 */
	JTextField usernameField;

	/** パスワード */
	JPasswordField passwordField;

	/** ログインボタン */
	JButton loginButton = new JButton("Login");

	/**
	 *
	 * フォームを作成して表示する．
	 */
	public static void createUserForm(String username, String password, final StickyManager sm)
	{
		final UserForm uf = new UserForm();
		uf.setTitle("Evernote Sticky");
		uf.usernameField = new JTextField(username, 20);
		uf.passwordField = new JPasswordField(password, 20);
		// Three rows of two cells: labels on the left, fields on the right, and an empty label
		// filling the cell beside the button.
		uf.setLayout(new GridLayout(3, 2));
		uf.add(new JLabel("Username"));
		uf.add(uf.usernameField);
		uf.add(new JLabel("Password"));
		uf.add(uf.passwordField);
		uf.add(new JLabel());
		uf.add(uf.loginButton);
		uf.loginButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					uf.dispose();
					// getPassword returns a char array, so it is turned into a String for init.
					sm.init(uf.usernameField.getText(), new String(uf.passwordField.getPassword()));
				}
			}
		);
		sm.uf = uf;
		uf.pack();
		uf.setLocationRelativeTo(null);
		uf.setVisible(true);
	}
}
