package cn.solrelin.entertainment.finddifferences;

public final class BuildConfig {

	public final static boolean DEBUG = true;
}
