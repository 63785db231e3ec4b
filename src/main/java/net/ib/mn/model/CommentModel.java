/*
 * Serializable comment record: article, writer, creation time, text and resource URI, in public
 * fields with getters.
 */
package net.ib.mn.model;

import java.io.Serializable;
import java.util.Date;

public class CommentModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public ArticleModel article;
    public UserModel user;
    public Date createdAt;
    public String content;
    public String resourceUri;

    public String getContent() {
        return content;
    }

    public ArticleModel getArticle() {
        return article;
    }

    /**
     * Returns the user field under the name writer.
     */
    public UserModel getWriter() {
        return user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
