/*
 * Stand-in for the Amazon Appstore's in-app purchasing SDK (not available here): the period of a
 * subscription receipt. An open subscription has no end date.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {

    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }
}
