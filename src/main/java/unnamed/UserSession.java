/*
 * Process-wide singleton, created eagerly, that holds the current contact list and the phone
 * owner's details. The values live only in memory and stay null until set.
 */
package unnamed;

import java.util.ArrayList;

public class UserSession {
    private static UserSession instance = new UserSession();

    private ArrayList<ContactItem> items = null;
    PhoneOwnerInfo phoneOwnerInfo;

    public static UserSession getInstance() {
        return instance;
    }

    private UserSession(){

    }

    public void setItems(ArrayList<ContactItem> items) {
        this.items = items;
    }

    public PhoneOwnerInfo getPhoneOwnerInfo() {
        return phoneOwnerInfo;
    }

    public void setPhoneOwnerInfo(PhoneOwnerInfo phoneOwnerInfo) {
        this.phoneOwnerInfo = phoneOwnerInfo;
    }
}
