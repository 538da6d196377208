/*
 * Lists the match kinds and reduces a match kind to what a collection of allowed kinds permits.
 */
package info.quavilor.events;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum MatchType {
	add, all, change, changeIndex, match, remove, error;

	private static Set<MatchType> matchingTypes;

	static {
		// add, change, changeIndex and match count as matching. isMatchingType also accepts all,
		// while remove and error count as not matching.
		matchingTypes = new HashSet<MatchType>(Arrays.asList(add, change, changeIndex, match));
	}

	public static boolean isMatchingType(MatchType matchType) {
		return matchType == all || matchingTypes.contains(matchType);
	}

	/**
	 * The checks run in this order. No restrictions, or an error input, keeps the input. An error
	 * restriction forces error. An allowed kind is kept. changeIndex falls back to change. Other
	 * matching kinds become match, and the rest become error. For example, with restrictions
	 * {match}, add gives match and remove gives error.
	 */
	public static MatchType downgrade(Collection<MatchType> restrictions, MatchType matchType) {
		if (restrictions == null || matchType == error || restrictions.isEmpty())
			return matchType;
		if (restrictions.contains(error))
			return error;
		if (restrictions.contains(all) || restrictions.contains(matchType))
			return matchType;
		if (matchType == changeIndex && restrictions.contains(change))
			return change;
		if (isMatchingType(matchType))
			return MatchType.match;
		return MatchType.error;
	}

	public static boolean containsMatchingType(Set<MatchType> matchTypes) {
		// A null set counts as containing a matching kind.
		return matchTypes == null || matchTypes.stream().anyMatch(MatchType::isMatchingType);
	}

}
