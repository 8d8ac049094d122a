package elrovex;

import IvUtil.IpG;

import mib.MibList;

/**
 * Simple container for an SNMP statistics response:
 * the target the request was sent to and the decoded response.
 */
class PollTaskCommsStatResp {
  /**
   * Target taken from the xid map, not the sender address.
   */
  IpG ip;
  /**
   * Full response, converted to the version 2 layout when it arrived as version 3.
   */
  MibList resp;
}
