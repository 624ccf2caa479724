/*
 * User account row for the users table: login, password, organisation, profile and a check-box
 * state. Gson skips the transient checkedProperty, so each user starts unchecked. Password and
 * organisation can only be written through this class, never read.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class User {
    /**
     * Boxed, so a user that has no id yet holds null rather than 0.
     */
    private Long id;
    private String login;
    private String passwords;
    private Organization organization;
    private UserProfile userProfile;
    private transient final BooleanProperty checkedProperty = new SimpleBooleanProperty();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * There is no getter, so the password is only reachable through serialisation.
     */
    public void setPasswords(String passwords) {
        this.passwords = passwords;
    }

    /**
     * Write-only here, like the password.
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public boolean isCheckedProperty() {
        return checkedProperty.get();
    }

    /**
     * Returns the live property that table check-box cells bind to.
     */
    public BooleanProperty getCheckedProperty() {
        return checkedProperty;
    }

    public void setCheckedProperty(boolean checked) {
        checkedProperty.set(checked);
    }
}
