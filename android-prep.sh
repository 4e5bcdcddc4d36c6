#!/usr/bin/env bash
# android-prep.sh BASEDIR [BUILDDIR]
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# the AARs to BUILDDIR/aar/main/*.aar (compile scope) and BUILDDIR/aar/test/*.aar (test scope).
#  1. stages src/main/java minus build-excludes.txt into BUILDDIR/active-src (symlinks);
#     the pom's <sourceDirectory> is that folder, so javac and kotlinc see only these files
#  2. empties BUILDDIR/classes and BUILDDIR/test-classes, then unzips each AAR and its
#     classes.jar (+ libs/*.jar): main AARs -> BUILDDIR/classes, test AARs
#     (androidx.test:monitor, ...) -> BUILDDIR/test-classes
#  3. aapt: R.java for the app and for every library package that has resources
#     (into BUILDDIR/active-src), and BUILDDIR/android/resources.ap_ for Robolectric
set -euo pipefail

BASE=$(cd "${1:?usage: android-prep.sh BASEDIR [BUILDDIR]}" && pwd)
T=${2:-$BASE/target}
SRC=$BASE/src/main/java
STAGE=$T/active-src
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-prep: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
fi

# 1. stage sources ------------------------------------------------------------
excludes=()
if [ -f "$BASE/build-excludes.txt" ]; then
  while IFS= read -r line || [ -n "$line" ]; do
    line=${line%%#*}                                  # drop comments
    line=${line%"${line##*[![:space:]]}"}             # trim right
    line=${line#"${line%%[![:space:]]*}"}             # trim left
    [ -n "$line" ] && excludes+=("$line")
  done < "$BASE/build-excludes.txt"
fi
rm -rf "$STAGE"                                       # removes the links, never their targets
mkdir -p "$STAGE"
kept=0; skipped=0
while IFS= read -r f; do
  for pat in "${excludes[@]+"${excludes[@]}"}"; do
    # shellcheck disable=SC2254
    case "$f" in $pat) skipped=$((skipped + 1)); continue 2 ;; esac
  done
  mkdir -p "$STAGE/$(dirname "$f")"
  ln -s "$SRC/$f" "$STAGE/$f"
  kept=$((kept + 1))
done < <(cd "$SRC" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | LC_ALL=C sort)
# stand-ins for SDKs that no registry serves (stubs/sdk): always built
(cd "$BASE/stubs/sdk" && find . -type f -name '*.java' | sed 's|^\./||') | while IFS= read -r f; do
  mkdir -p "$STAGE/$(dirname "$f")"
  ln -s "$BASE/stubs/sdk/$f" "$STAGE/$f"
done
echo "android-prep: $kept source files staged in $STAGE, $skipped left out by build-excludes.txt"

# 2. AAR classes onto the class paths ---------------------------------------------
unzip_classes() {   # $1: folder of *.aar files, $2: class folder
  mkdir -p "$2"
  local aar dir jar
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    if [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
# start from empty class folders: no class left by an earlier build (say of a file
# since added to build-excludes.txt) may satisfy a reference; the compilers rebuild all
rm -rf "$T/classes" "$T/test-classes"
unzip_classes "$T/aar/main" "$T/classes"
unzip_classes "$T/aar/test" "$T/test-classes"

# 3. resources: aapt (v1) -----------------------------------------------------------
res=(-S "$BASE/src/main/res")                          # the app's res first: it wins
packages=()
for dir in "$T"/aar/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then                         # the library's code uses its own R class
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
packages+=(com.weldevel.dialog)                       # the dialog package's R (see build-excludes.txt)
extra=$(printf '%s\n' "${packages[@]+"${packages[@]}"}" | LC_ALL=C sort -u | paste -sd: -)
mkdir -p "$T/android"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  "${res[@]}" \
  -J "$STAGE" \
  ${extra:+--extra-packages "$extra"} \
  -F "$T/android/resources.ap_"
echo "android-prep: R.java for the app + $(printf '%s' "$extra" | tr ':' '\n' | grep -c .) library packages; $T/android/resources.ap_"
