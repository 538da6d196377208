package info.quavilor.pluggable;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.OUser;

import java.util.Collection;

/**
 * Looks up users and the roles they belong to. A lookup without a match gives null.
 */
public interface UserAndRoles {

	public OUser getUserByName(String username);

	public OUser getUser(ObjectRef ref);

	/**
	 * @return the references of all roles that list the user
	 */
	public Collection<ObjectRef> getRolesByUser(ObjectRef userRef);

	/**
	 * @param provider    the OAuth provider id
	 * @param oauthUserId the user's id at that provider
	 */
	public OUser getUserByOAuth(String provider, String oauthUserId);
}
