/*
 * Stand-in for the host platform's PermissionServiceHelper: a user's groups, business roles and
 * roles, as the host part registered them (none when not registered).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

	private static final Map<Long, Set<Long>> USER_GROUPS = new ConcurrentHashMap<>();

	private static final Map<Long, List<Long>> BIZ_ROLES = new ConcurrentHashMap<>();

	private static final Map<Long, Set<String>> ROLES = new ConcurrentHashMap<>();

	/**
	 * Host side: the user groups a user belongs to.
	 */
	public static void registerUserGroups(long userId, Set<Long> groupIds) {
		USER_GROUPS.put(userId, new HashSet<>(groupIds));
	}

	/**
	 * Host side: a user's business roles.
	 */
	public static void registerBizRoles(long userId, List<Long> bizRoleIds) {
		BIZ_ROLES.put(userId, new ArrayList<>(bizRoleIds));
	}

	/**
	 * Host side: a user's roles.
	 */
	public static void registerRoles(long userId, Set<String> roleIds) {
		ROLES.put(userId, new HashSet<>(roleIds));
	}

	public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIds) {
		Map<Long, Set<Long>> result = new HashMap<>();
		for (Long userId : userIds) {
			Set<Long> groups = USER_GROUPS.get(userId);
			if (groups != null) {
				result.put(userId, new HashSet<>(groups));
			}
		}
		return result;
	}

	public static List<Long> getBizRolesByUserID(long userId) {
		return new ArrayList<>(BIZ_ROLES.getOrDefault(userId, List.of()));
	}

	public static Set<String> getRolesByUser(long userId) {
		return new HashSet<>(ROLES.getOrDefault(userId, Set.of()));
	}
}
