// Stand-in for the Balloon library: which side of the balloon the arrow sits on.
package com.skydoves.balloon;

public enum ArrowOrientation {
    TOP
}
