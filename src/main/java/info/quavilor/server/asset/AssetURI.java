package info.quavilor.server.asset;

import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.rest.Request;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.PreconditionFailed;
import info.quavilor.server.services.CorsService;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Pattern;

public class AssetURI extends AssetHash {

	public static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();
	private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^(http|https)://");
	private static final String HASH_PREFIX = "/asset/";
	private static final String HASH_PROTOCOL = "hash://";

	public static AssetURI create(Request request) throws BadRequest, PreconditionFailed {
		String requestUri = request.getRequestURI();
		int indexOf = requestUri.indexOf(HASH_PREFIX);
		String urlParameter = requestUri.substring(indexOf + HASH_PREFIX.length());

		if (!Strings.isNullOrEmpty(request.getQueryString())) {
			urlParameter += ("?" + request.getQueryString());
		}

		String originHeader = request.getHeader("Origin");
		// A missing Origin header throws NullPointerException, even for hash URIs.
		Objects.requireNonNull(originHeader);

		if (urlParameter.startsWith(HASH_PROTOCOL)) {
			return new AssetHashURI(urlParameter.substring(HASH_PROTOCOL.length()));
		}
		return AssetURI.create(urlParameter, originHeader);
	}

	public static AssetURI create(OSpeedKitAsset asset) {
		URI uri = URI.create(asset.getURL());
		String bloomFilterKey = toBloomFilterKey(uri);
		AssetVariation variation;
		try {
			// An unknown variation name makes valueOf throw, so it falls back to DEFAULT.
			variation = AssetVariation.valueOf(asset.getVariation());
		} catch (Exception ignored) {
			variation = AssetVariation.DEFAULT;
		}

		// The stored record's key is used as the hash instead of being recomputed from the URL.
		return new AssetURI(asset.getId().getKey(), uri, bloomFilterKey, variation, asset.getAssetOrigin());
	}

	public static AssetURI create(AssetRevalidationResult result) {
		return create(result.getAsset());
	}

	public static AssetURI create(OObject asset) {
		return create((OSpeedKitAsset) asset);
	}

	public static AssetURI create(String urlParameter, String originHeader) throws BadRequest, PreconditionFailed {
		Objects.requireNonNull(urlParameter);

		// The length limit applies to the raw parameter, before escaping or adding a scheme.
		if (urlParameter.length() > 5000) {
			throw new BadRequest("URI too long");
		}

		String urlString = convertUrlParameter(urlParameter);
		// The URI is built without the variation marker, but the hash uses the full string, so
		// each variation of one URL gets its own hash.
		AssetVariation variation = AssetVariation.detectVariation(urlString);

		final URI uri;
		final String parsedOriginHeader;
		try {
			uri = URI.create(variation.removeVariation(urlString));

			if (originHeader != null) {
				URI originURI = CorsService.parseURL(originHeader);
				parsedOriginHeader = CorsService.createOrigin(originURI);
			} else {
				parsedOriginHeader = null;
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from parsing either the asset URL or the origin becomes
			// PreconditionFailed.
			throw new PreconditionFailed("Illegal URI");
		}

		if (uri.getHost() == null) {
			throw new PreconditionFailed("Illegal URI");
		}

		String bloomFilterKey = toBloomFilterKey(uri);
		String hash = hash(urlString, parsedOriginHeader);

		return new AssetURI(hash, uri, bloomFilterKey, variation, parsedOriginHeader);
	}

	private static String hash(String url, String origin) {
		String toHash = url + (Strings.isNullOrEmpty(origin) ? "" : (" " + origin));
		return HASH_FUNCTION.hashString(toHash, Charset.forName("UTF-8")).toString();
	}

	private static String convertUrlParameter(String url) {
		// java.net.URI rejects these characters unescaped, so they are percent-encoded before
		// URI.create.
		url = url.replace("|", "%7C");
		url = url.replace("{", "%7B");
		url = url.replace("}", "%7D");
		url = url.replace("[", "%5B");
		url = url.replace("]", "%5D");

		if (!PROTOCOL_PATTERN.matcher(url).find()) {
			url = "https://" + url;
		}

		return url;
	}

	private static String toBloomFilterKey(URI uri) {
		return uri.toString().replace("http://", "https://");
	}

	private final URI uri;
	private final String bloomFilterKey;
	private final AssetVariation variation;
	private final String originHeader;

	public AssetURI(String hash, URI uri, String bloomFilterKey, AssetVariation variation, String origin) {
		super(hash);
		this.uri = uri;
		this.bloomFilterKey = bloomFilterKey;
		this.variation = variation;
		this.originHeader = origin;
	}

	public AssetVariation getVariation() {
		return variation;
	}

	public URI getRequestURI() {
		return uri;
	}

	public String getURL() {
		return uri != null ? uri.toString() : null;
	}

	public String getBloomFilterKey() {
		return bloomFilterKey;
	}

	public String getOriginHeader() {
		return originHeader;
	}

	/**
	 * True only when the request origin equals the origin derived from the asset URI. A null
	 * origin gives false.
	 */
	public boolean isSameOrigin() {
		if(originHeader == null) {
			return false;
		}
		return originHeader.equals(CorsService.createOrigin(uri));
	}

	public boolean isHashURI() {
		return false;
	}

	@Override
	public String toString() {
		return getURL();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// bloomFilterKey and originHeader are left out. For instances built from a URL string, the
		// origin already feeds into the hash.
		if (o == null || getClass() != o.getClass()) return false;
		AssetURI assetURI = (AssetURI) o;
		return Objects.equals(getHash(), assetURI.getHash()) &&
				Objects.equals(uri, assetURI.uri) &&
				variation == assetURI.variation;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getHash(), uri, variation);
	}
}
