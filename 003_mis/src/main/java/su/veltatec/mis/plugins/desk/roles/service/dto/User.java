/*
 * Holds one user's data as plain fields, plus a JavaFX boolean property for a checked state. The
 * fields are read and written through getters and setters, while a UI can bind to the checked
 * flag. The property object is created once and never replaced; only its value changes.
 */
package su.veltatec.mis.plugins.desk.roles.service.dto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * DTO пользователя
 *
 */
public class User {
    private Long id;
    private String login;
    private String passwords;
    private su.veltatec.mis.plugins.desk.users.service.dto.Organization organization;
    private UserProfile userProfile;
		/**
		 * Every accessor below, including checkedPropertyProperty, hands out this same instance,
		 * so a binding made through any of them sees each value set through setCheckedProperty.
		 */
		private BooleanProperty checkedProperty = new SimpleBooleanProperty();

    public boolean isCheckedProperty() {
				return checkedProperty.get();
		}

		public BooleanProperty getCheckedProperty() {
				return checkedProperty;
		}

		public void setCheckedProperty(boolean checkedProperty) {
				this.checkedProperty.set(checkedProperty);
		}

		public User() {}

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

    public String getPasswords() {
        return passwords;
    }

    public void setPasswords(String passwords) {
        this.passwords = passwords;
    }

    public su.veltatec.mis.plugins.desk.users.service.dto.Organization getOrganization() {
        return organization;
    }

    public void setOrganization(su.veltatec.mis.plugins.desk.users.service.dto.Organization organization) {
        this.organization = organization;
    }

		public UserProfile getUserProfile() {
				return userProfile;
		}

		public void setUserProfile(UserProfile userProfile) {
				this.userProfile = userProfile;
		}

		/**
		 * Follows the JavaFX "nameProperty()" pattern, so a reflective lookup such as
		 * PropertyValueFactory finds this flag under the name "checkedProperty".
		 */
		public BooleanProperty checkedPropertyProperty() {
				return checkedProperty;
		}

		@Override
		public String toString() {
			// Returns the login alone, so a user with no login yields null text.
			return login;
		}
}
