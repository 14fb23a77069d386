#!/usr/bin/env python3
"""Prints the README's list of first-commit files left out of the build, from the pom's excludes."""
import re
for f in re.findall(r'<exclude>([^<]+)</exclude>', open('pom.xml').read()):
    print(f'- `src/main/java/{f}`')
