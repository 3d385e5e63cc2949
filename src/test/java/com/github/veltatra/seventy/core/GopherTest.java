/*
 * Unit tests for Gopher.Tool: parseDoc turns raw menu text into a Doc, filling gaps from a context
 * item, and formatDoc writes it back. assertMenu checks both the first parse and a
 * format-then-parse round trip, so the two must agree. Further tests cover gopher URL parsing and
 * wrapping of info lines.
 */
package com.github.veltatra.seventy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.github.veltatra.seventy.core.Gopher.Doc;
import com.github.veltatra.seventy.core.Gopher.Item;
import com.github.veltatra.seventy.core.Gopher.Tool;

class GopherTest {
	@Test
	void parsesMenusAndFormatsThemBack() {
		// Supplies the host and port for items whose own fields are empty, as the "1Local" line
		// shows.
		Item ci = new Item("1", "");
		ci.hostname = "here.example";
		ci.port = 7070;
		// Covers a numbered label, an "h" item with a URL: selector, empty host and port, extra
		// tab fields, and B lines carrying title and key/value data.
		String menu = "112. Foo\t/foo\tthere.example\t71\r\n"
				+ "\tNo type\tthere.example\t70\r\n"
				+ "hWeb\tURL:http://www.example.org/\tthere.example\t70\r\n"
				+ "1Local\t/local\t\t\r\n"
				+ "7Search\t/search\tthere.example\t70\tq1\tq2\r\n"
				+ "Bt:The title\r\n"
				+ "Bkv:color=blue\r\n";

		Doc doc = Tool.parseDoc(menu, ci);
		assertMenu(doc);
		assertMenu(Tool.parseDoc(Tool.formatDoc(doc, 78), ci));

		// A type-3 line marks the whole document as an error.
		assertTrue(Tool.parseDoc("iText\r\n3Oops\r\n", ci).hasError);
	}

	static void assertMenu(Doc doc) {
		assertEquals(6, doc.response.size());
		Item numbered = doc.response.get(0);
		// "12. Foo" splits into number 12 and label "Foo".
		assertEquals("12 Foo there.example 71 /foo", numbered.no + " " + numbered.label + " " + where(numbered));
		assertEquals("http://www.example.org/", doc.response.get(1).selector);
		assertEquals("here.example 7070 /local", where(doc.response.get(2)));
		assertEquals(List.of("q1", "q2"), doc.response.get(3).params);
		assertEquals("The title", doc.title);
		assertEquals(Map.of("color", "blue"), doc.data);
		assertFalse(doc.hasError);
	}

	static String where(Item item) {
		return item.hostname + " " + item.port + " " + item.selector;
	}

	@Test
	void parsesGopherUrls() {
		assertEquals("there.example 7071 /1/foo", where(Tool.parseUrl("gopher://there.example:7071/1/foo")));
		// A missing port gives 70 and a missing path an empty selector.
		assertEquals("there.example 7071 ", where(Tool.parseUrl("gopher://there.example:7071")));
		assertEquals("there.example 70 /1/foo", where(Tool.parseUrl("gopher://there.example/1/foo")));
		// A colon after the first slash belongs to the path, not the port.
		assertEquals("there.example 70 /0/a:b", where(Tool.parseUrl("gopher://there.example/0/a:b")));
		Item defaultItem = Tool.defaultItem();
		// Non-gopher URLs return the given fallback object itself.
		assertSame(defaultItem, Tool.parseUrl("http://www.example.org/", defaultItem));
	}

	@Test
	void splitsInfoLinesAtSpacesOnly() {
		// Width 8 fits "iaaa bbb" exactly, so it breaks at that space and the rest gets its own
		// "i" prefix after CRLF.
		assertEquals("iaaa bbb\r\niccc", Tool.splitInfoLine("iaaa bbb ccc", 8));
		String unbreakable = "i" + "x".repeat(100);
		// Without a space the line is returned whole, even past the width.
		assertEquals(unbreakable, Tool.splitInfoLine(unbreakable, 78));
	}
}
