/*
 * Links a user to an idol with an id and resource URI, in private fields read through getters.
 */
package net.ib.mn.model;

public class FavoriteModel {
    private int id;
    private UserModel user;
    private IdolModel idol;
    private String resourceUri;

    public int getId() {
        return id;
    }

    public UserModel getUser() {
        return user;
    }

    public IdolModel getIdol() {
        return idol;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
