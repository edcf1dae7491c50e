/*
 * Counters describing receipts that have not been sent yet.
 */
package ru.obvonex.drivers10.service.objects;

import java.util.Date;

public class OfdInfo {
    public long notSentReceiptsCount = 0;
    /**
     * Defaults to the epoch instead of null, so it is never null unless reassigned.
     */
    public Date firstNotSentReceiptDate = new Date(0);
    public long firstNotSentReceiptNumber = 0;
}
