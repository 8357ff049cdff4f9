/*
 * Identifies a spirometer by Bluetooth address, display name, protocol and serial number, given
 * either directly or derived from the advertised name. Equality depends on the address alone.
 */
package com.zalsaren.spirobanksmartsdk;

public class DeviceInfo {
    private String _address;
    private String _name;
    private String _protocol;
    private String _serialNumber;

    public DeviceInfo(String address, String name, String protocol, String serialNumber) {
        _address = address;
        _name = name;
        _protocol = protocol;
        _serialNumber = serialNumber;
    }

    /**
     * Names starting with SM-001, SM-002 or SM-005 set protocol 1, 2 or 5 and take the serial from
     * the ninth character on. For example, eight leading characters followed by 1234 give serial
     * 1234. Any other name leaves every field null.
     */
    protected DeviceInfo (String address, String name) {
        if (name.matches("SM-001.*")) {
            _address = address;
            _name = "Spirobank Smart";
            _protocol = "1";
            _serialNumber = name.substring(8);
        }
        if (name.matches("SM-002.*")) {
            _address = address;
            _name = "Spirobank Smart";
            _protocol = "2";
            _serialNumber = name.substring(8);
        }
        if (name.matches("SM-005.*")) {
            _address = address;
            _name = "Spirobank Smart";
            _protocol = "5";
            _serialNumber = name.substring(8);
        }
    }


    public String getAddress() {
        return _address;
    }

    public String getName() {
        return _name;
    }

    public String getProtocol() {

        return _protocol;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    @Override
    public String toString() {
        return _name + " " + _serialNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DeviceInfo)) return false;
        return _address.equals(((DeviceInfo)obj)._address);
    }

    @Override
    public int hashCode() {
        // parseInt throws unless the serial is a decimal number within int range; for example,
        // "1234" hashes to 1234.
        return Integer.parseInt(_serialNumber);
    }
}
