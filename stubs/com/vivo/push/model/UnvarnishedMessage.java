// Stand-in for the vivo push SDK: a pass-through (transmission) message.
package com.vivo.push.model;

public class UnvarnishedMessage {
}
