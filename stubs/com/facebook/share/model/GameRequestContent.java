// Stand-in for the Facebook SDK's GameRequestContent.
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent
{
    private String message;
    private String title;
    private List<String> recipients;
    private String data;
    private Filters filters;

    public String getMessage()
    {
        return message;
    }

    public String getTitle()
    {
        return title;
    }

    public List<String> getRecipients()
    {
        return recipients;
    }

    public String getData()
    {
        return data;
    }

    public Filters getFilters()
    {
        return filters;
    }

    public enum Filters
    {
        APP_USERS,
        APP_NON_USERS
    }

    public static class Builder
    {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message)
        {
            content.message = message;
            return this;
        }

        public Builder setTitle(String title)
        {
            content.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients)
        {
            content.recipients = recipients;
            return this;
        }

        public Builder setData(String data)
        {
            content.data = data;
            return this;
        }

        public Builder setFilters(Filters filters)
        {
            content.filters = filters;
            return this;
        }

        /**
         * Returns the builder's own object, so setters called after build still change content
         * that was already built; the SDK builds a new object from the builder.
         */
        public GameRequestContent build()
        {
            return content;
        }
    }
}
