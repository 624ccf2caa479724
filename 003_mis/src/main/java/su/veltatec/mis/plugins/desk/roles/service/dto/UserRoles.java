package su.veltatec.mis.plugins.desk.roles.service.dto;

/**
 * Element type of the unused UserProfile.userRolesList; no member is read.
 */
public class UserRoles {}
