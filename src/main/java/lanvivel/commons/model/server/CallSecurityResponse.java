package lanvivel.commons.model.server;

import java.util.List;

/**
 * The server's answer to panic/{code}/securityAgency: the security agencies near the panic.
 */
public class CallSecurityResponse {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One agency: its name and phone number.
     */
    public static class DataBean {
        private String name;
        private String phoneNumber;

        public String getName() {
            return name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }
}
