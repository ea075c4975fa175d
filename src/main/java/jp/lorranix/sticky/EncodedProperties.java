/*
 * Reads a settings file as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
 * assumes, so non-ASCII values load intact; the reader is closed even when parsing throws.
 */
package jp.lorranix.sticky;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * UTF-8で書かれたiniファイルを読み込むProperties
 */
public class EncodedProperties extends Properties
{
	/**
	 *
	 * ファイルをUTF-8で読み込む．
	 */
	public void load(String fileName) throws IOException
	{
		Reader reader = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
		try
		{
			load(reader);
		}
		finally
		{
			reader.close();
		}
	}
}
