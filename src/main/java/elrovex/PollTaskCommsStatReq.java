package elrovex;

import IvUtil.IpG;

import mib.MibPkt;

/**
 * Simple container for an SNMP statistics request:
 * the target, the packet and the community.
 */
class PollTaskCommsStatReq {  
  /**
   * Target, including its net group.
   */
  IpG ip;
  MibPkt pkt;
  String community;
}
