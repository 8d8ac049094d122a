/*
 * Drives ScannerMacMasker with one switch, one uplink report and one guard report over three
 * rounds. The guard's station MAC is masked from targets outside its switch, and never when the
 * switch itself is among the targets. The MAC is no longer masked once the switch's table places
 * the station on another port.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import IvUtil.IpG;
import IvUtil.Mac;

class ScannerMacMaskerTest {
    @Test
    void aGuardKeptOnItsSwitchPortMasksItsMacForTargetsOutsideThatSwitch() {
        IpG sw = IpG.createIpG("10.9.0.2", 0), other = IpG.createIpG("10.9.0.7", 0);
        Mac uplinkMac = new Mac("02:00:00:00:00:01"), station = new Mac("02:00:00:00:00:03");
        IntravueSNMPUplinkReport uplink = new IntravueSNMPUplinkReport();
        uplink.ip = sw;
        uplink.uplinkPort = 24;
        uplink.uplinkList = Set.of(uplinkMac);
        IntravueSNMPGuardReport guard = new IntravueSNMPGuardReport();
        guard.mac = station;
        guard.switchIp = sw;
        guard.port = 5;
        ScannerMacMasker masker = new ScannerMacMasker();
        // the first round keeps every guard; later rounds keep those the switch's table confirms
        for (int port : new int[] {5, 5, 7}) {
            masker.reportGuardReport(List.of(uplink), List.of(guard));
            masker.reportLocationMap(sw, Map.of(uplinkMac, 24, station, port));
            masker.doFinalize();
            // In the third round the table puts the station on port 7, not the guard's port 5, so
            // nothing is masked.
            assertEquals(port == 5 ? List.of(station) : List.of(), masker.macsIgnoredByIpSet(Set.of(other)));
            assertEquals(List.of(), masker.macsIgnoredByIpSet(Set.of(sw, other)));
        }
    }
}
