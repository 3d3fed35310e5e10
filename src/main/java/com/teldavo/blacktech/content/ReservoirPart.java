package com.teldavo.blacktech.content;

// A block of the reservoir's box, known by what FormationRules reads it for.
public interface ReservoirPart {
    int formationKind();
}
