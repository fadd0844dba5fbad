// Stand-in for the Flutter embedding's FlutterRenderer: the engine's renderer, handed on by the app's code; nothing in this project calls a member of it.
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
}
