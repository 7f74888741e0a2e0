package cn.dalmevel.client;

/**
 * The logged-in user as this process holds it (MainView's statics), cleared on logout.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    public void clear() {
        MainView.m_SelfID = "";
        MainView.m_SelfNumber = "";
    }
}
