/*
 * Holds one note as a sticky shows it: the SDK Note plus its title, tag names, HTML content and
 * full HTML, all set by the constructor. The tags may be null, which Sticky shows as no tags.
 */
package jp.lorranix.sticky;

import com.evernote.edam.type.Note;

import java.util.List;

/**
 * 付箋に表示するEvernoteのノート
 */
public class EVNote
{
	/** タイトル */
	String title;

	/** タグ一覧(登録タグを除く) */
	List<String> tags;

	/** 内容(HTML) */
	String content;

	/** Evernoteのノート */
	Note note;

	/** 内容の全文(HTML) */
	String fullContent;

	public EVNote(String title, List<String> tags, String content, Note note, String fullContent)
	{
		this.title = title;
		this.tags = tags;
		this.content = content;
		this.note = note;
		this.fullContent = fullContent;
	}
}
