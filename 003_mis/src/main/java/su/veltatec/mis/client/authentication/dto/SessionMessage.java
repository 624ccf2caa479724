/*
 * Empty data transfer class with no fields or methods.
 */
package su.veltatec.mis.client.authentication.dto;

public class SessionMessage {

}
