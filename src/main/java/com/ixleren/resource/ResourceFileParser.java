package com.ixleren.resource;

import com.ixleren.resource.level.LevelDefinition;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the game's XML resources: a level file, whose root element is the level, and the
 * movie-clip definitions file, whose root element is handed to MovieClipManager.parseMovieClips.
 */
public class ResourceFileParser {
	public static Element parseRoot(InputStream is) throws IOException {
		try {
			// A new builder for each call, with the factory's default settings.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (ParserConfigurationException e) {
			// Configuration and XML syntax errors both come out as IOException, so callers catch
			// one type.
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The root element of the file must be the level itself.
	 */
	public static LevelDefinition parseAsLevel(InputStream is) throws IOException {
		LevelDefinition level = new LevelDefinition();
		level.parse(parseRoot(is));
		return level;
	}
}
