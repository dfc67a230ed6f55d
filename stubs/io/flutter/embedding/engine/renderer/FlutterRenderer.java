/*
 * Stand-in for the Flutter engine's renderer, a host that can't be had here. The project only
 * holds a reference to it.
 */
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
}
