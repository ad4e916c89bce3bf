#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies put in TARGET/aar: its classes.jar (and libs/*.jar) into
# TARGET/classes, its res/ and AndroidManifest.xml into TARGET/aar-res/NAME for the aapt link.
# The old support library (25.3.1, which Chuck's classes use) gives classes only: its resources
# would clash with androidx's, and no screen of its is shown.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar-res/$name"
  [ -f "$out/AndroidManifest.xml" ] && continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
  mkdir -p "$out"
  case "$name" in
    *-25.3.1) echo '<manifest package=""/>' > "$out/AndroidManifest.xml" ;;
    *) [ -d "$tmp/res" ] && cp -r "$tmp/res" "$out/res"; cp "$tmp/AndroidManifest.xml" "$out/AndroidManifest.xml" ;;
  esac
  rm -rf "$tmp"
done
