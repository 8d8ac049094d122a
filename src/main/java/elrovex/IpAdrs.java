package elrovex;

import IvUtil.Ip;

/**
 * <H1>IpAdrs</H1>
 * just an alias for Ip!
 */
public class IpAdrs extends Ip {
}
