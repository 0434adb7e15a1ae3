// Stand-in for the Elderex indoor-location engine's beacon type (closed SDK, not available here).
// Only its type is used (the list MyIndoorLocationDelegate.beaconsUpdated receives); no member is.
package com.elderex.indoorlocation;

public class ILBeacon {
}
