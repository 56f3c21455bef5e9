/*
 * Plain holder for one selectable device's display name and address.
 */
package jp.elverix.evo2.ics;

// アダプタ_______________________________________
class DeviceData {
    public String text;
    public String address;
}
