/*
 * A SAX handler that runs in one of two modes chosen at construction. Ranking mode collects
 * RankingItem rows, numbering them from the page given by startIndex, and records the player's own
 * rank and the total count; update mode fills a single UpdateItem. startElement and endElement set
 * sCurTag, and characters() uses it to route text to the matching field. getData is meant to be
 * called after parsing, when it flags the player's own row.
 */
package cn.solrelin.entertainment.finddifferences.util;

import cn.solrelin.entertainment.finddifferences.entity.RankingItem;
import cn.solrelin.entertainment.finddifferences.entity.UpdateItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssKeywordParser extends DefaultHandler {

	private ArrayList<RankingItem> items;
	private RankingItem item;

	private UpdateItem updateItem;

	/**
	 * Cleared by every end tag, so text that follows a closing tag is not routed to any field.
	 */
	private String sCurTag;
	private String selfRanking;
	private int iCurPage;
	/**
	 * The rank that the item currently being parsed receives.
	 */
	private int iRanking;
	private String sTotalResult;
	private int iParserFlag;

	public static final int FLAG_PARSER_RANKING = 0;
	public static final int FLAG_PARSER_UPDATE = 1;

	/**
	 * After parsing, iRanking is one past the last rank. On page 2 the range is 101 up to the
	 * last rank on the page, and rank 150 flags items.get(49). An index element must have been
	 * read, or parseInt throws.
	 */
	public ArrayList<RankingItem> getData() {
		int iSelfRanking = Integer.parseInt(selfRanking);
		// Flags a row only when the own rank lies within this page's parsed range.
		if ((iCurPage - 1) * 100 < iSelfRanking && iSelfRanking < iRanking) {
			items.get((iSelfRanking - 1) % 100).setFlag(true);
		}
		return items;
	}
	
	public UpdateItem getUpdateInfo(){
		return this.updateItem;
	}

	public String getSelfRanking() {
		return selfRanking;
	}

	public int getCurPage() {
		return iCurPage;
	}

	public String getTotalResult() {
		return sTotalResult;
	}

	public RssKeywordParser(int parserFlag) {
		super();
		this.iParserFlag = parserFlag;
	}

	/**
	 * The list is created only in ranking mode; resetting sCurTag keeps text before the first
	 * element from matching any field.
	 */
	public void startDocument() throws SAXException {
		if (FLAG_PARSER_RANKING == iParserFlag) {
			items = new ArrayList<RankingItem>();
		}
		sCurTag = "";
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (FLAG_PARSER_RANKING == iParserFlag) {
			// Matches localName, which SAX fills only when namespace processing is enabled.
			if (localName.equals("item")) {
				item = new RankingItem();
			} else if (localName.equals("itemsPerPage")) {
				// With startIndex 2, this gives (2-1)*100+1 = 101; startIndex must precede
				// itemsPerPage, because iCurPage is read here.
				iRanking = (this.iCurPage - 1) * 100 + 1;
			} else if (localName.equals("index")) {
				selfRanking = new String();
			}

		} else if (FLAG_PARSER_UPDATE == iParserFlag) {
			if (localName.equals("item")) {
				updateItem = new UpdateItem();
			}
		}
		sCurTag = localName;

	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		sCurTag = "";
		if (FLAG_PARSER_RANKING == iParserFlag) {
			if (localName.equals("item")) {
				// Items are appended in document order, and each one advances the rank by one.
				items.add(item);
				item = null;
				iRanking++;
			}
		}
	}

	public void characters(char ch[], int start, int length) {
		if (FLAG_PARSER_RANKING == iParserFlag) {
			if (sCurTag.equals("title")) {
				String s = new String(ch, start, length);
				// Appended because characters() may deliver one element's text in several chunks.
				item.setName(item.getName() + s);
			} else if (sCurTag.equals("description")) {
				item.setScore(new String(ch, start, length));
				// Stamps the rank at the moment the description arrives.
				item.setRanking(String.valueOf(iRanking));
			} else if (sCurTag.equals("index")) {
				selfRanking = new String(ch, start, length);
			} else if (sCurTag.equals("totalResults")) {
				sTotalResult = new String(ch, start, length);
			} else if (sCurTag.equals("startIndex")) {
				// startIndex is treated as a page number of 100 ranks each and must be an integer.
				iCurPage = Integer.parseInt(new String(ch, start, length));
			} 
		} else if (FLAG_PARSER_UPDATE == iParserFlag) {
			if (sCurTag.equals("nowVersionNumber")) {
				updateItem.setVersion(new String(ch, start, length));
			} else if (sCurTag.equals("status")) {
				updateItem.setStatus(new String(ch, start, length));
			} else if (sCurTag.equals("description")) {
				updateItem.setDescription(new String(ch, start, length));
			} 
		}
	}
}
