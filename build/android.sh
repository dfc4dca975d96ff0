#!/usr/bin/env bash
# Prepares the Android side of the Maven build: unpacks the AAR dependencies (classes for the
# compile class path and target/classes, res for aapt), runs Debian's aapt to make R.java and the
# resource APK, and writes the class path for the Kotlin compiler.
# Called by the pom (maven-antrun-plugin) with: <compile classpath file> <test classpath file>.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/aar-jars $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar file -> folder name
  local aar=$1 name; name=$(basename "$aar" .aar)
  mkdir -p "$T/aar/$name"; unzip -qo "$aar" -d "$T/aar/$name"
  echo "$name"
}

cp_jars=(); res_dirs=(); pkgs=()
IFS=: read -r -a entries < "$1" || true
for e in "${entries[@]}"; do
  case "$e" in
    *.aar)
      name=$(unpack "$e"); d=$T/aar/$name
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        cp "$j" "$T/aar-jars/$name-$(basename "$j")"; cp_jars+=("$PWD/$T/aar-jars/$name-$(basename "$j")")
        unzip -qo "$j" -d $T/classes
      done
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 fix-ups: <id name=".."/> and format on android: attrs
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
          -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
        res_dirs+=(-S "$d/res")
      fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg") ;;
    *) [ -n "$e" ] && cp_jars+=("$e") ;;
  esac
done
# test-only AARs (e.g. androidx.test monitor) go to target/test-classes
IFS=: read -r -a tentries < "$2" || true
for e in "${tentries[@]}"; do
  case "$e" in
    *.aar)
      grep -qF "$e" "$1" && continue
      name=$(unpack "$e")
      for j in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes
      done ;;
  esac
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
(IFS=:; echo "${cp_jars[*]}") > $T/kotlinc-classpath.txt
