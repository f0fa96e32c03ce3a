/*
 * Checks for a newer version without blocking the caller. Check() starts a fresh thread for each
 * call; that thread SAX-parses the update feed into an UpdateItem, reads the installed versionCode
 * and, only when the feed's number is higher, posts showUpdateDialog back through the Handler. The
 * Handler is the only link between the two threads, so the object must be built on a thread with a
 * Looper, normally the UI thread.
 */
package cn.solrelin.checkversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.entity.UpdateItem;
import cn.solrelin.entertainment.finddifferences.util.RssKeywordParser;

import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 检查新版本: reads the update feed off the UI thread and, when its version number is above the
 * installed versionCode, offers the market page. No answer, or no newer version, shows nothing.
 */
public class CheckVersion {
	private static final String URL_UPDATE = "http://www.scene-host.example/update.xml";
	private Context context;
	private Handler handler;

	public CheckVersion(Context context) {
		this.context = context;
		// A no-argument Handler binds to the constructing thread's Looper, and that is where the
		// dialog will be built.
		this.handler = new Handler();
	}

	public void Check() {
		new Thread() {
			public void run() {
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XMLReader xmlReader = factory.newSAXParser().getXMLReader();
					RssKeywordParser parser = new RssKeywordParser(
							RssKeywordParser.FLAG_PARSER_UPDATE);
					xmlReader.setContentHandler(parser);
					xmlReader.parse(new InputSource(new URL(URL_UPDATE).openStream()));
					// The item is read only after parse() returns, so it holds the whole feed.
					final UpdateItem item = parser.getUpdateInfo();
					int versionCode = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					// Trimming drops whitespace around the number, for example feed "2" against
					// installed 1 shows the dialog. Non-numeric text throws NumberFormatException,
					// which is caught below, so no dialog appears.
					if (Integer.parseInt(item.getVersion().trim()) > versionCode) {
						// The dialog must be built on the Handler's thread, not this worker
						// thread.
						handler.post(new Runnable() {
							public void run() {
								showUpdateDialog(item);
							}
						});
					}
				} catch (Exception e) {
					// Network, parse and lookup failures all end here, so the check fails
					// silently.
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showUpdateDialog(UpdateItem item) {
		new AlertDialog.Builder(context)
				.setMessage(item.getDescription())
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(context.getString(R.string.url_market)));
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancle, null).show();
	}
}
