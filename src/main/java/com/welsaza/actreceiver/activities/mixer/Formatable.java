/*
 * Turns a slider value into the text shown in its labels.
 */
package com.welsaza.actreceiver.activities.mixer;

interface Formatable {

    String format(int progress);

}
