#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources): copies src/main/java into target/staged/java,
# less the files that build/excluded-sources.txt lists (one path a line, relative to src/main/java;
# '#' starts a comment). kotlinc and javac compile the staged copy only.
set -euo pipefail
S=src/main/java; T=target/staged/java; LIST=build/excluded-sources.txt
rm -rf $T; mkdir -p $T
excl=$(mktemp)
{ [ -f $LIST ] && grep -v '^[[:space:]]*\(#\|$\)' $LIST | sed 's|^src/main/java/||' || true; } | sort -u > "$excl"
(cd $S && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) | comm -23 - "$excl" > "$excl.keep"
(cd $S && tar -cf - -T "$excl.keep") | (cd $T && tar -xf -)
echo "stage-sources: $(wc -l < "$excl.keep") source files staged, $(wc -l < "$excl") excluded"
rm -f "$excl" "$excl.keep"
