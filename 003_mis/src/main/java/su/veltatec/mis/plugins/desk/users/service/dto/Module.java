/*
 * Declares a class with no fields or methods in the users DTO package.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

public class Module {}
