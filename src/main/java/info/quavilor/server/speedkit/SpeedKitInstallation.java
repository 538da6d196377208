/*
 * Builds an install script from a stored installation object and the loader and fetcher scripts
 * passed in. create first rewrites the config so that its service worker path carries a revision
 * parameter. asInstallScript then joins the immutable parts in a fixed order.
 */
package info.quavilor.server.speedkit;

import com.google.common.base.Strings;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.OSpeedKitInstallation;

import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedKitInstallation {

	/**
	 * Matches a key sw, with or without quotes, then a colon and a quoted value. The group
	 * captures lazily up to the first closing quote, so sw: '/sw.js' gives /sw.js.
	 */
	private static final Pattern SW_PATTERN = Pattern.compile("[\"']?sw[\"']?\\s*:\\s*[\"'](?<sw>.+?)[\"']");

	public static SpeedKitInstallation create(final OSpeedKitInstallation oObject, final String loader, final String dynamicFetcher, final String version)
					throws InstantiationException {
		String config = addRevisionToConfig(oObject.getConfig(), oObject, version);
		String custom = oObject.getCustom();
		String sw = oObject.getSw();
		String dynamicFetcherConfig = oObject.getDynamicFetcherConfig();

		return new SpeedKitInstallation(config, loader, dynamicFetcherConfig, dynamicFetcher, sw, custom, oObject.getRef());
	}

	private static String addRevisionToConfig(final String config, final OSpeedKitInstallation oObject, final String version) throws InstantiationException {

		if (Strings.isNullOrEmpty(config)) {
			throw new InstantiationException("Configuration is missing.");
		}
		Matcher matcher = SW_PATTERN.matcher(config);
		if (!matcher.find()) {
			throw new InstantiationException("Unable to find service worker path.");
		}
		String sw = matcher.group("sw");

		if (Strings.isNullOrEmpty(sw)) {
			throw new InstantiationException("Unable to find service worker path.");
		}

		// For example, with id key abc, /sw.js becomes /sw.js?r=abc and /sw.js?x=1 becomes
		// /sw.js?x=1&r=abc. The &v= version is added only when the object has no sw value of its
		// own.
		String revParameter = "r=" + oObject.getId().getKey();
		String swPath = sw + ((sw.contains("?")) ? "&" : "?") + revParameter;

		if (Strings.isNullOrEmpty(oObject.getSw())) {
			swPath += "&v=" + version;
		}

		// replace changes every occurrence of that path text in the config, not just the matched
		// one.
		return config.replace(sw, swPath);
	}

	private final ObjectRef ref;
	private final String config;
	private final String loader;
	private final String dynamicFetcherConfig;
	private final String dynamicFetcher;
	private final String sw;
	private final String custom;

	private SpeedKitInstallation(final String config, final String loader, final String dynamicFetcherConfig, final String dynamicFetcher, final String sw, final String custom, final ObjectRef ref) {
		this.config = config;
		this.loader = loader;
		this.dynamicFetcherConfig = dynamicFetcherConfig;
		this.dynamicFetcher = dynamicFetcher;
		this.sw = sw;
		this.custom = custom;
		this.ref = ref;
	}

	/**
	 * Parts are joined with blank lines in the order custom, config, dynamic fetcher config,
	 * loader, dynamic fetcher. Null or empty parts other than config are left out.
	 */
	public String asInstallScript() {
		StringJoiner joiner = new StringJoiner("\n\n");
		if (!Strings.isNullOrEmpty(custom)) {
			joiner.add(custom);
		}
		joiner.add(config);
		if (!Strings.isNullOrEmpty(dynamicFetcherConfig)) {
			joiner.add(dynamicFetcherConfig);
		}
		if (!Strings.isNullOrEmpty(loader)) {
			joiner.add(loader);
		}
		if (!Strings.isNullOrEmpty(dynamicFetcher)) {
			joiner.add(dynamicFetcher);
		}
		return joiner.toString();
	}

	public ObjectRef getRef() {
		return ref;
	}

	public String getSw() {
		return sw;
	}
}
