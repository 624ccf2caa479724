package su.veltatec.mis.client.main.model;

import java.util.List;

import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

/**
 * Session user as answered by the server at login, with the profile the plugins read.
 */
public class User {
    /**
     * Filled by Gson from the login answer; there are no setters.
     */
    private long id;
    private Profile profile;

    public long getId() {
        return id;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * The separate department is null when the user belongs to the organisation as a whole.
     */
    public static class Profile {
        private Staff staff;
        private Unit org;
        private Unit separateDepartment;
        /**
         * Gson leaves this null when the answer has no such field.
         */
        private List<Right> userRightList;

        public Staff getStaff() {
            return staff;
        }

        public Unit getOrg() {
            return org;
        }

        public Unit getSeparateDepartment() {
            return separateDepartment;
        }

        public List<Right> getUserRightList() {
            return userRightList;
        }
    }

    /**
     * Organisation or department of the user.
     */
    public static class Unit {
        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One user right, known by its code.
     */
    public static class Right {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
