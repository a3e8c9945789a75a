// Plain stand-in for the OPPO push SDK's alias and tag result (com.coloros.mcssdk): this stand-in keeps no aliases or
// tags, so it hands none out.
package com.coloros.mcssdk.mode;

public class SubscribeResult {
}
