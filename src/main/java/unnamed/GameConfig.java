/*
 * One eager singleton holds the player's session as plain fields, with no checks and no
 * persistence, so it lasts only as long as the process. LoginView fills it from a login answer,
 * and BindPhoneLoginView flips the quick and bound flags. UserPorfileView resets it at logout. The
 * panels' work threads read the game id and token when building requests.
 */
package unnamed;

/**
 * The player's session: the game id set by the host, and the token and login state that the
 * login, bind and logout panels set.
 */
public class GameConfig {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final GameConfig instance = new GameConfig();

    private String gameId;
    private String gameToken;
    private String account;
    private boolean loggedIn;
    private boolean quickUser;
    private boolean accountBound;

    public static GameConfig getInstance() {
        return instance;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isQuickUser() {
        return quickUser;
    }

    public void setQuickUser(boolean quickUser) {
        this.quickUser = quickUser;
    }

    public boolean isAccountBound() {
        return accountBound;
    }

    public void setAccountBound(boolean accountBound) {
        this.accountBound = accountBound;
    }
}
