/*
 * Evernote クラウドサービスのスタンドイン (stand-in)．本物のサービスはここから届かないため，
 * StickyManager が呼ぶ UserStore / NoteStore の呼び出しだけを localhost の HTTP で，
 * SDK の Thrift バイナリプロトコルのまま答える．ノートは .enex ファイル (1ファイル = 1ノートブック) から毎回読む．
 *
 * 起動: java -cp <jar> stubs/EvernoteStub.java <port> <username> <password> <file.enex>...
 */
package stubs;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvernoteStub implements HttpHandler
{
	/** ユーザーのシャード */
	static final String SHARD = "s1";

	String username;
	String password;
	List<File> files;

	/** 認証トークン(起動ごとに新しい) */
	String token = UUID.randomUUID().toString();

	/**
	 *
	 * localhost の port でスタンドインを起動する．
	 */
	public static HttpServer start(int port, String username, String password, List<File> files) throws IOException
	{
		EvernoteStub stub = new EvernoteStub();
		stub.username = username;
		stub.password = password;
		stub.files = files;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/edam/user", stub);
		server.createContext("/edam/note/" + SHARD, stub);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		List<File> files = new ArrayList<File>();
		for(int i = 3; i < args.length; i++)files.add(new File(args[i]));
		start(Integer.parseInt(args[0]), args[1], args[2], files);
		System.out.println("Evernote stand-in on http://localhost:" + args[0] + "/edam/user");
	}

	/**
	 *
	 * 1リクエスト = 1呼び出し．引数をフィールドIDで読み，結果をフィールド0(例外はそのフィールド)に書く．
	 */
	public void handle(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		TProtocol in = new TBinaryProtocol(new StreamTransport(exchange.getRequestBody(), null));
		TProtocol out = new TBinaryProtocol(new StreamTransport(null, body));
		try
		{
			TMessage msg = in.readMessageBegin();
			Map<Short, Object> args = new HashMap<Short, Object>();
			in.readStructBegin();
			for(TField f = in.readFieldBegin(); f.type != TType.STOP; f = in.readFieldBegin())
			{
				if(f.type == TType.STRING)args.put(f.id, in.readString());
				else if(f.type == TType.I16)args.put(f.id, in.readI16());
				else if(f.type == TType.I32)args.put(f.id, in.readI32());
				else if(f.type == TType.STRUCT)
				{
					NoteFilter filter = new NoteFilter();
					filter.read(in);
					args.put(f.id, filter);
				}
				else TProtocolUtil.skip(in, f.type);
			}
			out.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
			out.writeStructBegin(new TStruct());
			try
			{
				Object result = call(msg.name, args);
				out.writeFieldBegin(new TField("success", type(result), (short)0));
				write(out, result);
			}
			catch(EDAMUserException e)
			{
				out.writeFieldBegin(new TField("userException", TType.STRUCT, (short)1));
				e.write(out);
			}
			catch(EDAMNotFoundException e)
			{
				out.writeFieldBegin(new TField("notFoundException", TType.STRUCT, (short)3));
				e.write(out);
			}
			out.writeFieldStop();
			out.writeMessageEnd();
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	Object call(String name, Map<Short, Object> args) throws Exception
	{
		if(name.equals("checkVersion"))return ((Short)args.get((short)2)) == 1;
		if(name.equals("authenticate"))
		{
			// Only username and password are checked here. The consumer key and secret the client
			// also sends are ignored, whereas the real UserStore rejects an unknown key.
			if(!username.equals(args.get((short)1)) || !password.equals(args.get((short)2)))
				throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
			long now = System.currentTimeMillis();
			AuthenticationResult result = new AuthenticationResult(now, token, now + 365L * 24 * 3600 * 1000);
			User user = new User();
			user.setUsername(username);
			user.setShardId(SHARD);
			result.setUser(user);
			return result;
		}
		if(!token.equals(args.get((short)1)))throw new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
		if(name.equals("listNotebooks"))
		{
			List<Notebook> notebooks = new ArrayList<Notebook>();
			for(File file : files)
			{
				Notebook notebook = new Notebook();
				notebook.setGuid(file.getName());
				notebook.setName(file.getName().replaceFirst("\\.enex$", ""));
				notebooks.add(notebook);
			}
			return notebooks;
		}
		if(name.equals("findNotes"))return findNotes((NoteFilter)args.get((short)2), (Integer)args.get((short)3), (Integer)args.get((short)4));
		for(Note note : notes())
		{
			if(!note.getGuid().equals(args.get((short)2)))continue;
			if(name.equals("getNoteContent"))return note.getContent();
			if(name.equals("getNoteTagNames"))return note.getTagNames();
		}
		throw new EDAMNotFoundException();
	}

	NoteList findNotes(NoteFilter filter, int offset, int maxNotes) throws Exception
	{
		List<Note> found = new ArrayList<Note>();
		for(Note note : notes())
		{
			boolean match = !filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid());
			// Only tag: terms are applied here, and any other word matches every note; the real
			// search also filters on those words.
			for(String word : (filter.isSetWords() ? filter.getWords() : "").split(" "))
			{
				if(word.startsWith("tag:"))match &= note.getTagNames().contains(word.substring(4));
			}
			note.setContent(null);	// findNotes は内容を返さない
			if(match)found.add(note);
		}
		Comparator<Note> byCreated = Comparator.comparingLong(Note::getCreated);
		// Always sorts by creation time and ignores the filter's order field, while the real
		// service sorts by the NoteSortOrder it is given.
		found.sort(filter.isAscending() ? byCreated : byCreated.reversed());
		List<Note> page = found.subList(Math.min(offset, found.size()), Math.min(offset + maxNotes, found.size()));
		return new NoteList(offset, found.size(), new ArrayList<Note>(page));
	}

	/**
	 *
	 * 全ての .enex ファイルからノートを読む．GUIDはファイル名と作成日時．
	 */
	List<Note> notes() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Note> notes = new ArrayList<Note>();
		for(File file : files)
		{
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("note");
			for(int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element)list.item(i);
				String created = text(e, "created").get(0);
				Note note = new Note();
				// A GUID here is the file name plus the creation second, so two notes created in
				// the same second in one file share it; the real service gives each note a unique
				// GUID.
				note.setGuid(file.getName() + "/" + created);
				note.setNotebookGuid(file.getName());
				note.setTitle(text(e, "title").get(0));
				note.setContent(text(e, "content").get(0));
				note.setCreated(format.parse(created).getTime());
				note.setTagNames(text(e, "tag"));
				notes.add(note);
			}
		}
		return notes;
	}

	static List<String> text(Element e, String tag)
	{
		List<String> texts = new ArrayList<String>();
		NodeList list = e.getElementsByTagName(tag);
		for(int i = 0; i < list.getLength(); i++)texts.add(list.item(i).getTextContent());
		return texts;
	}

	static byte type(Object value)
	{
		if(value instanceof Boolean)return TType.BOOL;
		if(value instanceof String)return TType.STRING;
		if(value instanceof List)return TType.LIST;
		return TType.STRUCT;
	}

	static void write(TProtocol out, Object value) throws Exception
	{
		if(value instanceof Boolean)out.writeBool((Boolean)value);
		else if(value instanceof String)out.writeString((String)value);
		else if(value instanceof List)
		{
			List<?> list = (List<?>)value;
			out.writeListBegin(new TList(list.isEmpty() ? TType.STRING : type(list.get(0)), list.size()));
			for(Object item : list)write(out, item);
		}
		else ((TBase<?>)value).write(out);
	}

	/**
	 *
	 * リクエストとレスポンスのストリームの上の Thrift トランスポート
	 */
	static class StreamTransport extends TTransport
	{
		InputStream in;
		OutputStream out;

		StreamTransport(InputStream in, OutputStream out)
		{
			this.in = in;
			this.out = out;
		}

		public boolean isOpen(){return true;}
		public void open(){}
		public void close(){}

		public int read(byte[] buf, int off, int len) throws TTransportException
		{
			try
			{
				int n = in.read(buf, off, len);
				if(n < 0)throw new TTransportException(TTransportException.END_OF_FILE);
				return n;
			}
			catch(IOException e){throw new TTransportException(e);}
		}

		public void write(byte[] buf, int off, int len) throws TTransportException
		{
			try{out.write(buf, off, len);}
			catch(IOException e){throw new TTransportException(e);}
		}
	}
}
