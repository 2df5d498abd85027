/*
 * Reads the bundled settings.xml asset with SAX and copies its contents into the Constants
 * singleton. loadSettings runs the parse with this object as the handler. Each start tag resets
 * the text buffer, characters fills it, and each end tag other than settings stores the buffered
 * text under the element's local name. Font tags also register Font entries.
 */
package com.zallalin.aplication.template.Parser;

import android.content.Context;

import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.Helpers.Font;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParser extends DefaultHandler {
	Context context;
	StringBuffer currentValue = null;
	boolean isAspectIn = false;
	boolean isTrashAlredyHere = false;

	public SettingsParser(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Reset at every start tag, so a parent element's end stores only text from after its last
		// child's start, not its whole content.
		currentValue = new StringBuffer();
		int index;
		int len = attributes.getLength();

		if (!localName.equals("figures")) {
			if (localName.equals("font")) {
				String name = "";
				String file = "";
				for (index = 0; index < len; index++) {
					String attQName = attributes.getQName(index);
					if (attQName.equals("name")) {
						name = attributes.getValue(index);
					} else if (attQName.equals("file")) {
						// The Font is built as soon as file is read, so name must come before file
						// in the attribute order, or the font gets an empty name.
						file = attributes.getValue(index);
						Font font = new Font(name, file);
						Constants.getInstance().getFonts().add(font);
					}
				}
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (!localName.equals("settings")) {
			Constants.getInstance().putValue(localName,
					currentValue.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}

	public void loadSettings() throws Exception{
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Парсер связан с фабрикой
		SAXParser parser = parserFactory.newSAXParser();
		// Wraps the SAX1 parser so that it reports through the SAX2 ContentHandler callbacks
		// above.
		ParserAdapter pa = new ParserAdapter(parser.getParser());
		pa.setContentHandler(this);
		InputSource is = new InputSource(context.getResources().getAssets()
				.open("settings.xml"));
		is.setEncoding("UTF-8");
		try {
			pa.parse(is);
		} finally {
			// Closes the asset stream whether parsing succeeds or throws.
			is.getByteStream().close();
		}
	}
}
