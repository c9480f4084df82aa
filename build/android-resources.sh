#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and builds the app's resources, as the
# Android Gradle plugin would: unpacks each AAR's classes into target/classes (test-only AARs into
# target/test-classes), runs Debian's aapt once over the app's and the AARs' resources, and
# compiles the R classes. Called by maven-antrun-plugin: $1 = target dir, $2 = framework-res.apk.
set -euo pipefail
target="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aars/unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$work"

res_args=(); main_pkgs=(); test_pkgs=()
[ -d "$root/src/main/res" ] && res_args+=(-S "$root/src/main/res")
for aar in "$target"/aars/all/*.aar; do
    name="$(basename "$aar" .aar)"
    dest="$work/$name"
    if [ -f "$target/aars/main/$name.aar" ]; then scope=main; out="$target/classes"; else scope=test; out="$target/test-classes"; fi
    if [ ! -f "$dest/.done" ]; then
        rm -rf "$dest"; mkdir -p "$dest"
        unzip -q -o "$aar" -d "$dest"
        for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
        done
        if [ -d "$dest/res" ]; then
            # Debian's aapt (v1) reads neither aapt2's short id form nor API 31's lStar attribute.
            find "$dest/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d'
        fi
        touch "$dest/.done"
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)"
    if [ -n "$pkg" ]; then
        if [ "$scope" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
    [ -d "$dest/res" ] && res_args+=(-S "$dest/res")
done

# The resources are read by Robolectric only. Tests may host a composable in a bare
# ComponentActivity (createComposeRule), so the manifest packaged is the app's with it added.
mkdir -p "$target/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>|' \
    "$root/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"

gen="$target/generated-r"
rm -rf "$gen"; mkdir -p "$gen"
extra="$(IFS=:; echo "${main_pkgs[*]}:${test_pkgs[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/test-manifest/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra" --output-text-symbols "$target"

rjava() { for p in "$@"; do echo "$gen/${p//.//}/R.java"; done | sort -u; }
javac -nowarn -d "$target/classes" $(rjava com.example "${main_pkgs[@]}")
[ ${#test_pkgs[@]} -eq 0 ] || javac -nowarn -d "$target/test-classes" $(rjava "${test_pkgs[@]}")
