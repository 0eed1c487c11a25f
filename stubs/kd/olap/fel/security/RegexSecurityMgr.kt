// Stands in for kd.olap.fel.security.RegexSecurityMgr: the same class in the public Fel 0.8.
package kd.olap.fel.security

typealias RegexSecurityMgr = com.greenpineyu.fel.security.RegexSecurityMgr
